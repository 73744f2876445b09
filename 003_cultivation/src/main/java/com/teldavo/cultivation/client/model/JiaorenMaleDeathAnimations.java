/*
 * Builds one keyframed animation, exposed as the constant DEATH, by passing a single
 * AnimationDefinition.Builder through twenty-five helpers and then calling m_232282_. Each helper
 * adds one channel for one named bone. The builder opens with m_232275_(2.8F), and every channel
 * starts at (0, 0, 0) at 0.0, ends at 2.8 and repeats its final value over its closing keyframes.
 * Many channels are literal multiples of others: hair_1, arm_l and sash_l scale the body z curve,
 * forearm_l and hand_l scale arm_l, the right arm, fin and fluke negate left z, and tail_1 and
 * tail_2 copy tail_3. Everything runs once, at class initialization.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The class has only static members and a private constructor, so it holds DEATH and is never
 * instantiated, and final stops subclasses. The helper methods are all private, so DEATH is the
 * only way other code reaches these channels. After initialization nothing here changes, apart
 * from whatever state the returned AnimationDefinition itself keeps.
 */
public final class JiaorenMaleDeathAnimations {
    /**
     * Assigned by the static initializer, which runs createDeath, and with it every channel
     * helper, once, the first time the class is initialized; every later read returns that same
     * instance. DEATH is the only static field and createDeath reads no static field, so no
     * initializer here can see a static that has not been assigned yet. A non-constant static that
     * the helpers read would have to be declared above this line to be assigned before createDeath
     * runs.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Private and empty, so no instance can be created from outside the class; all use goes
     * through the static DEATH field.
     */
    private JiaorenMaleDeathAnimations() {
    }

    /**
     * Creates the builder, lets each helper add its channel to it as a side effect, then builds
     * the result. The helpers return nothing and keep no reference to the builder. Each helper
     * uses a different bone name, so no two calls register under the same key. A new bone is added
     * by writing a helper of the same shape and calling it here, before the m_232282_ call. A
     * helper that is written but never called adds nothing, because the builder is only reachable
     * through this method's local variable.
     */
    private static AnimationDefinition createDeath() {
        // The 2.8F passed to m_232275_ equals the time of the last keyframe in every channel
        // below, and by then each bone already holds its resting value. The two must change
        // together. Shortening this to, say, 2.5F would leave the keyframes at 2.6, 2.7 and 2.8
        // beyond that value. Lengthening it past 2.8 would leave a stretch with no keyframe in it.
        // The builder is a local, so nothing outside this method can add to it or read it before
        // m_232282_ is called.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8F);
        // root is the only channel built with target f_232250_ and values from m_253126_.
        // weapon_root uses f_232252_ with m_253004_, and the other twenty-three use f_232251_ with
        // m_253186_. Every keyframe in the file passes the same interpolation, f_232229_, so
        // changing how one channel moves between keyframes means editing each of its keyframes.
        addDeathRootPosition(builder);
        // Nine later channels reuse this channel's keyframe times exactly. Eight of them hold
        // fixed multiples of the body z value: hair_1, hair_2, arm_l, forearm_l, hand_l, arm_r,
        // sash_l and sash_r. The ninth, weapon_root, holds a constant value. Nothing links them at
        // run time, so retiming or reshaping the body curve leaves all nine unchanged. The eight
        // scaled ones would each have to be recomputed from the new numbers to stay in step.
        addDeathBodyRotation(builder);
        addDeathChestRotation(builder);
        addDeathNeckRotation(builder);
        addDeathHeadRotation(builder);
        // The hair_1 channel moves only on x. Each x equals the body channel's z at the same time
        // multiplied by about -0.01992, which is -1.07576 / 54. For example, body z is -4.967066
        // at 0.26667, which gives 0.09895, the highest x in the channel. Body z of 48 at 1.8 gives
        // -0.95623. Because of the sign flip, x crosses zero between 0.43333 and 0.46667, the same
        // interval in which body z crosses it, and it rests at -1.07576 from 2.5 on.
        addDeathHair1Rotation(builder);
        addDeathHair2Rotation(builder);
        // The three left-arm calls add a chain of literal scalings rather than independent curves.
        // forearm_l is arm_l times 0.6 and hand_l is forearm_l times 0.6, so hand_l is arm_l times
        // 0.36. Traced on the resting value, arm_l z of -6.4621 gives forearm_l -3.87726 and
        // hand_l -2.32636. All three move only on z and share the body channel's keyframe times. A
        // change to arm_l has to be carried into both of the others by recomputing their numbers.
        addDeathArmLRotation(builder);
        addDeathForearmLRotation(builder);
        addDeathHandLRotation(builder);
        // arm_r negates arm_l's z at every keyframe. forearm_r and hand_r, which follow, are not
        // derived from any left-side channel: they have their own keyframe times, move on x as
        // well as z, and settle at 2.4 and 2.3 rather than at 2.5. Editing the left arm therefore
        // changes only arm_r on the right side.
        addDeathArmRRotation(builder);
        addDeathForearmRRotation(builder);
        addDeathHandRRotation(builder);
        addDeathMantleLRotation(builder);
        // sash_l and sash_r hold the same numbers keyframe by keyframe. sash_l moves only on x,
        // and negating its zero y and z leaves them zero, so both channels produce identical
        // values. A change made to one sash has to be copied to the other to keep them identical.
        addDeathSashLRotation(builder);
        addDeathSashRRotation(builder);
        // The four tail calls add two families. tail_1 and tail_2 carry tail_3's numbers, rounded
        // to five decimals, on tail_3's keyframe times. tail_4 has its own times and reaches each
        // turning point a little later. All four settle at (1, 0, 2) by 2.4. Because tail_1 and
        // tail_2 are written out rather than computed, a change to tail_3 must be repeated in both
        // by hand.
        addDeathTail1Rotation(builder);
        addDeathTail2Rotation(builder);
        addDeathTail3Rotation(builder);
        addDeathTail4Rotation(builder);
        // fin_l is the source for the other three fin calls. fluke_l is fin_l times 0.6, fin_r is
        // fin_l with z negated, and fluke_r is fluke_l with z negated. All four share fin_l's
        // keyframe times and have zero y throughout. At rest fin_l is (-2, 0, 3), so fluke_l is
        // (-1.2, 0, 1.8), fin_r is (-2, 0, -3) and fluke_r is (-1.2, 0, -1.8).
        addDeathFinLRotation(builder);
        addDeathFlukeLRotation(builder);
        addDeathFinRRotation(builder);
        addDeathFlukeRRotation(builder);
        // weapon_root is added last and is the only channel with target f_232252_. Its keyframes
        // never change value.
        addDeathWeaponRootScale(builder);
        // m_232282_ runs only after all twenty-five channels have been added, and its return value
        // is what createDeath hands back to become DEATH. The builder becomes unreachable when the
        // method returns, so no channel can be added to it afterwards.
        return builder.m_232282_();
    }

    /**
     * Adds the single channel for bone root, which moves along y only; x and z stay 0 at every
     * keyframe. The curve is three eased segments, each fitting 3t² − 2t³ of its fraction t. It
     * rises from 0 to 0.15 over 0.0–0.4, falls to -0.5 over 0.4–1.9, then goes on to -0.65 over
     * 1.9–2.5 and holds to 2.8. For example, 1.0 is t = 0.4 into the middle segment: 3(0.16) −
     * 2(0.064) = 0.352, and 0.15 − 0.65 × 0.352 = -0.0788, the value written there.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        // The keyframes are mostly 0.1 apart. Extra ones at 0.033333 and 0.366667 refine the start
        // and the top of the rise: at 0.366667, t ≈ 0.9167 gives 0.98 × 0.15 ≈ 0.147049. y crosses
        // zero between 0.8 (0.035985) and 0.9 (-0.018519). The last four keyframes repeat -0.65,
        // so from 2.5 the root keeps the same offset until the 2.8 end set by createDeath.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0F, KeyframeAnimations.m_253126_( 0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253126_( 0.0F, 0.002951F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_( 0.0F, 0.023437F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_( 0.0F, 0.075F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_( 0.0F, 0.126562F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253126_( 0.0F, 0.147049F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_( 0.0F, 0.15F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_( 0.0F, 0.141719F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_( 0.0F, 0.118415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_( 0.0F, 0.0824F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253126_( 0.0F, 0.035985F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253126_( 0.0F, -0.018519F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253126_( 0.0F, -0.0788F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_( 0.0F, -0.142548F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253126_( 0.0F, -0.207452F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253126_( 0.0F, -0.2712F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253126_( 0.0F, -0.331481F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253126_( 0.0F, -0.385985F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253126_( 0.0F, -0.4324F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253126_( 0.0F, -0.468415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253126_( 0.0F, -0.491719F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253126_( 0.0F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253126_( 0.0F, -0.511111F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253126_( 0.0F, -0.538889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253126_( 0.0F, -0.575F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253126_( 0.0F, -0.611111F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253126_( 0.0F, -0.638889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253126_( 0.0F, -0.65F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the body channel, whose keyframe times and z curve several other channels copy. At
     * first x and z both go negative in a fixed ratio of 0.625 up to 0.266667, for example
     * -2.332362 and -1.457726 at 0.1, while y stays 0 until 0.3. After that z swings through zero
     * and keeps climbing long after the other two stop. x and y settle at -15 and 8 by 1.8, but z
     * goes on from 48 at 1.8 to 54 at 2.5.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // From 0.866667 to 1.8, y equals -x − 7 at every keyframe: x of -12.200758 gives y
        // 5.200758 at 1.0, and x of -15 gives 8 at 1.8. Editing one of these axes in that range
        // without the other breaks the pairing. z crosses zero between 0.433333 (-0.367848) and
        // 0.466667 (1.538911). Its last stretch, from 48 to 54 over 1.8–2.5, fits 3t² − 2t³: at
        // 2.2, t = 4/7 gives 0.6064, and 48 + 6 × 0.6064 ≈ 51.638, as written.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_( 0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_( -0.313141F, 0.0F, -0.195713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_( -1.144585F, 0.0F, -0.715366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_( -2.332362F, 0.0F, -1.457726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_( -5.129036F, 0.0F, -3.205647F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_( -6.413994F, 0.0F, -4.008746F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_( -7.407407F, 0.0F, -4.62963F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667F, KeyframeAnimations.m_253186_( -7.947306F, 0.0F, -4.967066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_( -8.014428F, 0.018035F, -4.906217F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_( -8.098505F, 0.123131F, -4.35972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.366667F, KeyframeAnimations.m_253186_( -8.249298F, 0.311623F, -3.379561F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_( -8.45721F, 0.571512F, -2.028138F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333F, KeyframeAnimations.m_253186_( -8.712639F, 0.890798F, -0.367848F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_( -9.005986F, 1.257483F, 1.538911F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_( -9.327653F, 1.659566F, 3.629743F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_( -10.366569F, 2.958211F, 10.382698F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_( -10.705515F, 3.381893F, 12.585845F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_( -11.024781F, 3.780976F, 14.661078F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_( -11.314769F, 4.143461F, 16.545998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_( -11.565878F, 4.457348F, 18.17821F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_( -11.76851F, 4.710637F, 19.495314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_( -11.913064F, 4.89133F, 20.434914F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_( -11.98994F, 4.987426F, 20.934612F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_( -12.002738F, 5.002738F, 21.02464F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_( -12.024056F, 5.024056F, 21.216503F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_( -12.065202F, 5.065202F, 21.58682F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_( -12.124621F, 5.124621F, 22.121592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_( -12.200758F, 5.200758F, 22.806824F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_( -12.292057F, 5.292057F, 23.628517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_( -12.396964F, 5.396964F, 24.572678F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_( -12.513923F, 5.513923F, 25.62531F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.133333F, KeyframeAnimations.m_253186_( -12.64138F, 5.64138F, 26.772415F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_( -12.921563F, 5.921563F, 29.294065F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_( -13.381688F, 6.381688F, 33.435196F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_( -13.852311F, 6.852311F, 37.670795F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_( -14.151156F, 7.151156F, 40.3604F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_( -14.291442F, 7.291442F, 41.62298F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_( -14.545966F, 7.545966F, 43.91369F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_( -14.657093F, 7.657093F, 44.913837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333F, KeyframeAnimations.m_253186_( -14.75539F, 7.75539F, 45.79851F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.666667F, KeyframeAnimations.m_253186_( -14.839303F, 7.839303F, 46.553726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_( -14.907275F, 7.907275F, 47.165478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.733333F, KeyframeAnimations.m_253186_( -14.957752F, 7.957752F, 47.61977F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.766667F, KeyframeAnimations.m_253186_( -14.989179F, 7.989179F, 47.90261F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 48.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.833333F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 48.03952F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 48.332363F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 49.189503F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 50.361515F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 51.638485F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 52.810497F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 53.667637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 53.96048F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_( -15.0F, 8.0F, 54.0F), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Builds death animations; the helpers below add keyframed rotation channels for the chest,
 * neck and head bones.
 */
    private static void addDeathChestRotation(AnimationDefinition.Builder builder) {
        // Adds the chest channel, with y zero throughout. x eases from 0 to -5 over 0.0–0.3 on 3t²
        // − 2t³: at 0.1, t = 1/3 gives 0.259259, and -5 × 0.259259 = -1.296296. From 0.3 to 1.6, z
        // equals -x − 5 at every keyframe, so when x reaches -9, z reaches 4; at 1.0, x is
        // -7.230314 and z is 2.230314. After 1.6, z holds at 4 while x eases back from -9 to -8 by
        // 2.5. The last four keyframes repeat (-8, 0, 4).
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.171468f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.631001f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.296296f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-3.703704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-4.368999f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-4.828532f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-5.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-5.067365f, 0.0f, 0.067365f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-5.254893f, 0.0f, 0.254893f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-5.540737f, 0.0f, 0.540737f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-5.90305f, 0.0f, 0.90305f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-6.319982f, 0.0f, 1.319982f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-6.769686f, 0.0f, 1.769686f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-7.230314f, 0.0f, 2.230314f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-7.680018f, 0.0f, 2.680018f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-8.09695f, 0.0f, 3.09695f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-8.459263f, 0.0f, 3.459263f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-8.745107f, 0.0f, 3.745107f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8.932635f, 0.0f, 3.932635f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-9.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-8.961734f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8.859963f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-8.714228f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.544067f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-8.369021f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-8.20863f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-8.082434f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-8.009974f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the neck channel, which moves only on x and z. It reaches its resting pose (-8, 0, 3)
     * at 1.8, earlier than most channels, and the ten keyframes after that repeat it. Two eased
     * segments build it, each fitting 3t² − 2t³. In the first, x alone goes from 0 to -4 over
     * 0.0–0.6. In the second, x goes from -4 to -8 and z from 0 to 3 together over 0.6–1.8.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // Both axes in the second segment use the same fraction, which is why z / 3 always equals
        // (x + 4) / -4 there. At 0.9, t = 0.25 gives 0.15625, so x = -4 − 4 × 0.15625 = -4.625 and
        // z = 3 × 0.15625 = 0.46875, the values written. At 1.2, halfway, the pair is (-6, 1.5).
        // The extra keyframes at 0.033333 and 0.566667 only add samples near the ends of the first
        // segment.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.035665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.296296f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-1.037037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.962963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-3.703704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-3.964335f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-4.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-4.078704f, 0.0f, 0.059028f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-4.296296f, 0.0f, 0.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.625f, 0.0f, 0.46875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-5.037037f, 0.0f, 0.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-5.50463f, 0.0f, 1.128472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 1.5f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-6.49537f, 0.0f, 1.871528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-6.962963f, 0.0f, 2.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-7.375f, 0.0f, 2.53125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-7.703704f, 0.0f, 2.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-7.921296f, 0.0f, 2.940972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the head channel. Up to 0.266667 its x is the body channel's x with the sign reversed,
     * 2.332362 against -2.332362 at 0.1, and its z is -x / 2, so its first motion is the body's x
     * motion reversed. x then passes zero between 0.6 and 0.7, and the channel reaches (-4, -5, 7)
     * at 0.9. From there all three axes ease to (-13, -6, 10) at 2.1, which repeats to 2.8.
     */
    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // Between 0.9 and 2.1 the three axes share one easing fraction fitting 3t² − 2t³, so their
        // progress stays in proportion. At 1.2, t = 0.25 gives 0.15625: x = -4 − 9 × 0.15625 =
        // -5.40625, y = -5 − 0.15625 = -5.15625 and z = 7 + 3 × 0.15625 = 7.46875. At 1.5 all
        // three are exactly halfway, (-8.5, -5.5, 8.5). y stays 0 until 0.3, the time at which the
        // body's y also starts to move.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.313141f, 0.0f, -0.156571f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(1.144585f, 0.0f, -0.572292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.332362f, 0.0f, -1.166181f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(5.129036f, 0.0f, -2.564518f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(6.413994f, 0.0f, -3.206997f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(7.407407f, 0.0f, -3.703704f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(7.947306f, 0.0f, -3.973653f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(7.963345f, -0.015273f, -3.966399f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(7.748888f, -0.10463f, -3.769814f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(7.362119f, -0.265784f, -3.415276f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(6.825417f, -0.48941f, -2.923299f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(6.16116f, -0.766183f, -2.314396f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(4.539492f, -1.441878f, -0.827867f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.709778f, -2.620926f, 1.766037f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.059515f, -3.774798f, 4.304555f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-2.573768f, -4.405737f, 5.69262f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.164177f, -4.65174f, 6.233829f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-3.613604f, -4.839002f, 6.645804f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-3.899671f, -4.958196f, 6.908032f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.0f, -5.0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.177083f, -5.019676f, 7.059028f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-4.666667f, -5.074074f, 7.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-5.40625f, -5.15625f, 7.46875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-6.333333f, -5.259259f, 7.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-7.385417f, -5.376157f, 8.128472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8.5f, -5.5f, 8.5f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-9.614583f, -5.623843f, 8.871528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-10.666667f, -5.740741f, 9.222222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-11.59375f, -5.84375f, 9.53125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-12.333333f, -5.925926f, 9.777778f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-12.822917f, -5.980324f, 9.940972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-13.0f, -6.0f, 10.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

	/**
	 * Adds the forearm_r channel, which is independent of the left forearm: it has its own times,
	 * moves on x and z, and rests at (-5, 0, 2) from 2.4. It is three eased segments, each fitting
	 * 3t² − 2t³. x goes from 0 to -18 over 0.0–0.4, the channel moves to (-9, 0, 3) over 0.4–1.4,
	 * then to (-5, 0, 2) over 1.4–2.4. For example, 0.5 is t = 0.1 into the second segment:
	 * 3(0.01) − 2(0.001) = 0.028, and -18 + 9 × 0.028 = -17.748.
	 */
	private static void addDeathForearmRRotation(AnimationDefinition.Builder builder) {
		// The channel is built into the local variable anim and handed to the builder only after
		// its last keyframe. Other helpers pass the channel straight into m_232279_; nothing reads
		// or changes anim in between, so the result is the same. y is 0 at every keyframe, and z
		// stays 0 until x peaks at 0.4, so the early part moves on x alone. The middle of each
		// segment lands exactly halfway, for example (-13.5, 0, 1.5) at 0.9.
		AnimationChannel anim = new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F,						KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.033333F,					KeyframeAnimations.m_253186_(-0.354167F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.066667F,					KeyframeAnimations.m_253186_(-1.333333F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F,						KeyframeAnimations.m_253186_(-2.8125F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.133333F,					KeyframeAnimations.m_253186_(-4.666667F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.166667F,					KeyframeAnimations.m_253186_(-6.770833F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F,						KeyframeAnimations.m_253186_(-9.0F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.233333F,					KeyframeAnimations.m_253186_(-11.229167F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.266667F,					KeyframeAnimations.m_253186_(-13.333333F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F,						KeyframeAnimations.m_253186_(-15.1875F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.333333F,					KeyframeAnimations.m_253186_(-16.666668F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.366667F,					KeyframeAnimations.m_253186_(-17.645832F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F,						KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.433333F,					KeyframeAnimations.m_253186_(-17.970667F, 0.0F, 0.009778F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F,						KeyframeAnimations.m_253186_(-17.748F, 0.0F, 0.084F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F,						KeyframeAnimations.m_253186_(-17.064F, 0.0F, 0.312F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F,						KeyframeAnimations.m_253186_(-16.056F, 0.0F, 0.648F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F,						KeyframeAnimations.m_253186_(-14.832F, 0.0F, 1.056F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F,						KeyframeAnimations.m_253186_(-13.5F, 0.0F, 1.5F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F,						KeyframeAnimations.m_253186_(-12.168F, 0.0F, 1.944F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F,						KeyframeAnimations.m_253186_(-10.944F, 0.0F, 2.352F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F,						KeyframeAnimations.m_253186_(-9.936F, 0.0F, 2.688F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F,						KeyframeAnimations.m_253186_(-9.252F, 0.0F, 2.916F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.366667F,					KeyframeAnimations.m_253186_(-9.029333F, 0.0F, 2.990222F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F,						KeyframeAnimations.m_253186_(-9.0F, 0.0F, 3.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F,						KeyframeAnimations.m_253186_(-8.888F, 0.0F, 2.972F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F,						KeyframeAnimations.m_253186_(-8.584F, 0.0F, 2.896F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F,						KeyframeAnimations.m_253186_(-8.136F, 0.0F, 2.784F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F,						KeyframeAnimations.m_253186_(-7.592F, 0.0F, 2.648F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F,						KeyframeAnimations.m_253186_(-7.0F, 0.0F, 2.5F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F,						KeyframeAnimations.m_253186_(-6.408F, 0.0F, 2.352F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F,						KeyframeAnimations.m_253186_(-5.864F, 0.0F, 2.216F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F,						KeyframeAnimations.m_253186_(-5.416F, 0.0F, 2.104F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F,						KeyframeAnimations.m_253186_(-5.112F, 0.0F, 2.028F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_));
		// Registers the finished channel under forearm_r, a name no other helper uses. This string
		// is the only place in the method where the bone is named.
		builder.m_232279_("forearm_r", anim);
	}

	/**
	 * Adds the hand_r channel, which is also unrelated to any left-side curve. x eases from 0 to
	 * -10 over 0.0–0.5. From 0.5 to 2.3, x and z move together with z = -x − 10, ending at (-15,
	 * 0, 5), which the last six keyframes hold. Both segments fit 3t² − 2t³. At 0.1, t = 0.2 gives
	 * 3(0.04) − 2(0.008) = 0.104, so x is -1.04. 1.4 is halfway through the second segment, giving
	 * (-12.5, 0, 2.5).
	 */
	private static void addDeathHandRRotation(AnimationDefinition.Builder builder) {
		// Like forearm_r's channel, this one is kept in a local before registration, and y never
		// leaves 0. The relation z = -x − 10 can be checked on any keyframe from 0.6 on, for
		// example x -10.943073 with z 0.943073 at 1.0. An edit to one axis in that range should
		// keep the relation.
		AnimationChannel anim = new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F,						KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.033333F,					KeyframeAnimations.m_253186_(-0.127407F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.066667F,					KeyframeAnimations.m_253186_(-0.485926F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F,						KeyframeAnimations.m_253186_(-1.04F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.133333F,					KeyframeAnimations.m_253186_(-1.754074F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F,						KeyframeAnimations.m_253186_(-3.52F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F,						KeyframeAnimations.m_253186_(-6.48F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.366667F,					KeyframeAnimations.m_253186_(-8.245926F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F,						KeyframeAnimations.m_253186_(-8.96F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.433333F,					KeyframeAnimations.m_253186_(-9.514074F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.466667F,					KeyframeAnimations.m_253186_(-9.872593F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F,						KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F,						KeyframeAnimations.m_253186_(-10.044582F, 0.0F, 0.044582F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F,						KeyframeAnimations.m_253186_(-10.171468F, 0.0F, 0.171468F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F,						KeyframeAnimations.m_253186_(-10.37037F, 0.0F, 0.37037F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F,						KeyframeAnimations.m_253186_(-10.631001F, 0.0F, 0.631001F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F,						KeyframeAnimations.m_253186_(-10.943073F, 0.0F, 0.943073F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F,						KeyframeAnimations.m_253186_(-11.296296F, 0.0F, 1.296296F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F,						KeyframeAnimations.m_253186_(-11.680384F, 0.0F, 1.680384F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F,						KeyframeAnimations.m_253186_(-12.085048F, 0.0F, 2.085048F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F,						KeyframeAnimations.m_253186_(-12.5F, 0.0F, 2.5F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F,						KeyframeAnimations.m_253186_(-12.914952F, 0.0F, 2.914952F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F,						KeyframeAnimations.m_253186_(-13.319616F, 0.0F, 3.319616F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F,						KeyframeAnimations.m_253186_(-13.703704F, 0.0F, 3.703704F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F,						KeyframeAnimations.m_253186_(-14.056927F, 0.0F, 4.056927F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F,						KeyframeAnimations.m_253186_(-14.368999F, 0.0F, 4.368999F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F,						KeyframeAnimations.m_253186_(-14.62963F, 0.0F, 4.62963F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F,						KeyframeAnimations.m_253186_(-14.828532F, 0.0F, 4.828532F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F,						KeyframeAnimations.m_253186_(-14.955418F, 0.0F, 4.955418F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_));
		// Registers the channel under hand_r, a name no other helper uses.
		builder.m_232279_("hand_r", anim);
	}

	/**
	 * Adds the mantle_l channel, which uses a coarser 0.1-second spacing than most channels and
	 * never moves on y. It has three eased segments, each fitting 3t² − 2t³. x and z go together
	 * from 0 to -1.5 over 0.0–0.8. Then x goes to 0.5 and z to -3 over 0.8–1.6. Finally x goes to
	 * -1 and z to -2.5 over 1.6–2.5, held to 2.8. At 1.2, halfway through the second segment, x is
	 * -0.5 and z is -2.25.
	 */
	private static void addDeathMantleLRotation(AnimationDefinition.Builder builder) {
		// In the first segment x and z are equal at every keyframe, for example -0.75 at 0.4.
		// After 0.8 they split. x rises past zero between 1.3 (-0.132813) and 1.4 (0.1875) and
		// falls back below zero between 1.9 and 2.0. z keeps sinking to -3 and then recovers only
		// to -2.5. The third segment is checked at 2.0: t ≈ 0.444 gives 0.417, and 0.5 − 1.5 ×
		// 0.417 ≈ -0.1255.
		AnimationChannel anim = new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F,						KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),						AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F,						KeyframeAnimations.m_253186_(-0.064453F, 0.0F, -0.064453F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F,						KeyframeAnimations.m_253186_(-0.234375F, 0.0F, -0.234375F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F,						KeyframeAnimations.m_253186_(-0.474609F, 0.0F, -0.474609F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F,						KeyframeAnimations.m_253186_(-0.75F, 0.0F, -0.75F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F,						KeyframeAnimations.m_253186_(-1.025391F, 0.0F, -1.025391F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F,						KeyframeAnimations.m_253186_(-1.265625F, 0.0F, -1.265625F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F,						KeyframeAnimations.m_253186_(-1.435547F, 0.0F, -1.435547F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F,						KeyframeAnimations.m_253186_(-1.5F, 0.0F, -1.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F,						KeyframeAnimations.m_253186_(-1.414063F, 0.0F, -1.564453F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F,						KeyframeAnimations.m_253186_(-1.1875F, 0.0F, -1.734375F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F,						KeyframeAnimations.m_253186_(-0.867188F, 0.0F, -1.974609F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F,						KeyframeAnimations.m_253186_(-0.5F, 0.0F, -2.25F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F,						KeyframeAnimations.m_253186_(-0.132813F, 0.0F, -2.525391F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F,						KeyframeAnimations.m_253186_(0.1875F, 0.0F, -2.765625F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F,						KeyframeAnimations.m_253186_(0.414062F, 0.0F, -2.935547F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F,						KeyframeAnimations.m_253186_(0.5F, 0.0F, -3.0F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F,						KeyframeAnimations.m_253186_(0.44856F, 0.0F, -2.982853F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F,						KeyframeAnimations.m_253186_(0.3107F, 0.0F, -2.9369F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F,						KeyframeAnimations.m_253186_(0.111111F, 0.0F, -2.87037F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F,						KeyframeAnimations.m_253186_(-0.125514F, 0.0F, -2.791495F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F,						KeyframeAnimations.m_253186_(-0.374486F, 0.0F, -2.708505F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F,						KeyframeAnimations.m_253186_(-0.611111F, 0.0F, -2.62963F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F,						KeyframeAnimations.m_253186_(-0.8107F, 0.0F, -2.5631F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F,						KeyframeAnimations.m_253186_(-0.94856F, 0.0F, -2.517147F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_));
		// Registers the channel under mantle_l, the sole channel with a mantle name among the
		// twenty-five.
		builder.m_232279_("mantle_l", anim);
	}

/**
 * Builds the death animation channels for the male Jiaoren model.
 */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        // Adds the tail_3 channel, the source that tail_1 and tail_2 copy. Up to 0.5, x equals -z,
        // for example 1.953418 against -1.953418 at 0.5. x peaks just under 2 near 0.566667 and
        // then turns back as y starts to go negative. The curve reaches (-2, -1, 3) at 1.2. From
        // there to 2.4 it keeps z = 2 − y, for example y -0.831347 with z 2.831347 at 1.5, and it
        // ends at (1, 0, 2), which the last five keyframes repeat.
        builder.m_232279_("tail_3",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F,
                                KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F,
                                KeyframeAnimations.m_253186_(0.174305F, 0.0F, -0.174305F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F,
                                KeyframeAnimations.m_253186_(0.601052F, 0.0F, -0.601052F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F,
                                KeyframeAnimations.m_253186_(1.135988F, 0.0F, -1.135988F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F,
                                KeyframeAnimations.m_253186_(1.634861F, 0.0F, -1.634861F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F,
                                KeyframeAnimations.m_253186_(1.953418F, 0.0F, -1.953418F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.566667F,
                                KeyframeAnimations.m_253186_(1.992245F, -0.001939F, -1.990307F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F,
                                KeyframeAnimations.m_253186_(1.932635F, -0.016841F, -1.915794F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.633333F,
                                KeyframeAnimations.m_253186_(1.819619F, -0.045095F, -1.774524F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F,
                                KeyframeAnimations.m_253186_(1.459263F, -0.135184F, -1.324078F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F,
                                KeyframeAnimations.m_253186_(0.680018F, -0.329995F, -0.350023F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F,
                                KeyframeAnimations.m_253186_(-0.230314F, -0.557579F, 0.787893F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F,
                                KeyframeAnimations.m_253186_(-1.09695F, -0.774238F, 1.871188F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F,
                                KeyframeAnimations.m_253186_(-1.745107F, -0.936277F, 2.681384F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.166667F,
                                KeyframeAnimations.m_253186_(-1.969521F, -0.99238F, 2.961901F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F,
                                KeyframeAnimations.m_253186_(-2.0F, -1.0F, 3.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F,
                                KeyframeAnimations.m_253186_(-1.935892F, -0.978631F, 2.978631F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F,
                                KeyframeAnimations.m_253186_(-1.759349F, -0.919783F, 2.919783F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F,
                                KeyframeAnimations.m_253186_(-1.494041F, -0.831347F, 2.831347F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F,
                                KeyframeAnimations.m_253186_(-1.163639F, -0.721213F, 2.721213F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F,
                                KeyframeAnimations.m_253186_(-0.791814F, -0.597271F, 2.597271F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F,
                                KeyframeAnimations.m_253186_(-0.402236F, -0.467412F, 2.467412F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F,
                                KeyframeAnimations.m_253186_(-0.018575F, -0.339525F, 2.339525F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F,
                                KeyframeAnimations.m_253186_(0.335498F, -0.221501F, 2.221501F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F,
                                KeyframeAnimations.m_253186_(0.636311F, -0.12123F, 2.12123F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F,
                                KeyframeAnimations.m_253186_(0.860196F, -0.046601F, 2.046601F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F,
                                KeyframeAnimations.m_253186_(0.98348F, -0.005507F, 2.005507F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Adds the tail_4 channel, which is independent of tail_3 and reaches each stage a little
     * later. x and -z ease together from 0 to 2 over 0.0–0.6, fitting 3t² − 2t³; halfway, at 0.3,
     * they are exactly 1 and -1. The swing back peaks at (-1.981968, -0.993989, 2.993989) at 1.3
     * rather than reaching (-2, -1, 3). From 1.3 to 2.4, z = 2 − y holds, for example (-0.5, -0.5,
     * 2.5) at 1.8, before the channel settles on the same (1, 0, 2) as tail_3.
     */
    private static void addDeathTail4Rotation(AnimationDefinition.Builder builder) {
        // The keyframe times differ from tail_3's: around the first peak, tail_4 has 0.6 and
        // 0.633333 where tail_3 has 0.566667, 0.6 and 0.633333. The two channels therefore cannot
        // be copied into each other keyframe for keyframe. Like tail_3, y stays 0 until just after
        // the first peak.
        builder.m_232279_("tail_4",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F,
                                KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F,
                                KeyframeAnimations.m_253186_(0.148148F, 0.0F, -0.148148F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F,
                                KeyframeAnimations.m_253186_(0.518519F, 0.0F, -0.518519F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, -1.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F,
                                KeyframeAnimations.m_253186_(1.481481F, 0.0F, -1.481481F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F,
                                KeyframeAnimations.m_253186_(1.851852F, 0.0F, -1.851852F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F,
                                KeyframeAnimations.m_253186_(2.0F, 0.0F, -2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.633333F,
                                KeyframeAnimations.m_253186_(1.969521F, -0.00762F, -1.961901F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F,
                                KeyframeAnimations.m_253186_(1.745107F, -0.063723F, -1.681384F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F,
                                KeyframeAnimations.m_253186_(1.09695F, -0.225762F, -0.871188F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F,
                                KeyframeAnimations.m_253186_(0.230314F, -0.442421F, 0.212107F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F,
                                KeyframeAnimations.m_253186_(-0.680018F, -0.670005F, 1.350023F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F,
                                KeyframeAnimations.m_253186_(-1.459263F, -0.864816F, 2.324078F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.166667F,
                                KeyframeAnimations.m_253186_(-1.819619F, -0.954905F, 2.774524F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F,
                                KeyframeAnimations.m_253186_(-1.932635F, -0.983159F, 2.915794F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F,
                                KeyframeAnimations.m_253186_(-1.981968F, -0.993989F, 2.993989F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F,
                                KeyframeAnimations.m_253186_(-1.847859F, -0.949286F, 2.949286F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F,
                                KeyframeAnimations.m_253186_(-1.60556F, -0.86852F, 2.86852F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F,
                                KeyframeAnimations.m_253186_(-1.282119F, -0.760706F, 2.760706F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F,
                                KeyframeAnimations.m_253186_(-0.904583F, -0.634861F, 2.634861F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F,
                                KeyframeAnimations.m_253186_(-0.5F, -0.5F, 2.5F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F,
                                KeyframeAnimations.m_253186_(-0.095417F, -0.365139F, 2.365139F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F,
                                KeyframeAnimations.m_253186_(0.282119F, -0.239294F, 2.239294F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F,
                                KeyframeAnimations.m_253186_(0.60556F, -0.13148F, 2.13148F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F,
                                KeyframeAnimations.m_253186_(0.847859F, -0.050714F, 2.050714F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F,
                                KeyframeAnimations.m_253186_(0.981968F, -0.006011F, 2.006011F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F,
                                KeyframeAnimations.m_253186_(1.0F, 0.0F, 2.0F),
                                AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Adds the fin_l channel, the source of the fluke and right-fin curves. Until 0.8, z is
     * exactly twice x while both ease to (-3, 0, -6), fitting 3t² − 2t³; halfway, at 0.4, the
     * value is (-1.5, 0, -3). From 0.8 to 2.5, one easing carries x from -3 to -2 and z from -6 to
     * 3. z therefore crosses zero between 1.8 (-0.321189) and 1.9 (0.428048). The last four
     * keyframes repeat (-2, 0, 3).
     */
    private static void addDeathFinLRotation(AnimationDefinition.Builder builder) {
        // A worked check of the second segment: 1.6 is t = 0.8 / 1.7 ≈ 0.4706 into it, and 3t² −
        // 2t³ ≈ 0.4559. So z ≈ -6 + 9 × 0.4559 = -1.8966 and x ≈ -3 + 0.4559 = -2.5441, matching
        // the keyframe. Retiming this segment means recomputing those values, and then the three
        // channels derived from this one.
        builder.m_232279_("fin_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F,
                                KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.033333F,
                                KeyframeAnimations.m_253186_(-0.015191F, 0.0F, -0.030382F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F,
                                KeyframeAnimations.m_253186_(-0.128906F, 0.0F, -0.257812F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F,
                                KeyframeAnimations.m_253186_(-0.46875F, 0.0F, -0.9375F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F,
                                KeyframeAnimations.m_253186_(-0.949219F, 0.0F, -1.898437F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F,
                                KeyframeAnimations.m_253186_(-1.5F, 0.0F, -3.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F,
                                KeyframeAnimations.m_253186_(-2.050781F, 0.0F, -4.101562F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F,
                                KeyframeAnimations.m_253186_(-2.53125F, 0.0F, -5.0625F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F,
                                KeyframeAnimations.m_253186_(-2.871094F, 0.0F, -5.742187F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667F,
                                KeyframeAnimations.m_253186_(-2.984809F, 0.0F, -5.969618F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F,
                                KeyframeAnimations.m_253186_(-3.0F, 0.0F, -6.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F,
                                KeyframeAnimations.m_253186_(-2.990026F, 0.0F, -5.910238F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F,
                                KeyframeAnimations.m_253186_(-2.961734F, 0.0F, -5.655608F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F,
                                KeyframeAnimations.m_253186_(-2.917566F, 0.0F, -5.258091F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F,
                                KeyframeAnimations.m_253186_(-2.859963F, 0.0F, -4.73967F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F,
                                KeyframeAnimations.m_253186_(-2.79137F, 0.0F, -4.122329F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F,
                                KeyframeAnimations.m_253186_(-2.714228F, 0.0F, -3.428048F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F,
                                KeyframeAnimations.m_253186_(-2.630979F, 0.0F, -2.678811F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F,
                                KeyframeAnimations.m_253186_(-2.544067F, 0.0F, -1.896601F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F,
                                KeyframeAnimations.m_253186_(-2.455933F, 0.0F, -1.103399F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F,
                                KeyframeAnimations.m_253186_(-2.369021F, 0.0F, -0.321189F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F,
                                KeyframeAnimations.m_253186_(-2.285772F, 0.0F, 0.428048F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F,
                                KeyframeAnimations.m_253186_(-2.20863F, 0.0F, 1.122329F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F,
                                KeyframeAnimations.m_253186_(-2.140037F, 0.0F, 1.73967F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F,
                                KeyframeAnimations.m_253186_(-2.082434F, 0.0F, 2.258091F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F,
                                KeyframeAnimations.m_253186_(-2.038266F, 0.0F, 2.655608F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F,
                                KeyframeAnimations.m_253186_(-2.009974F, 0.0F, 2.910238F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F,
                                KeyframeAnimations.m_253186_(-2.0F, 0.0F, 3.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F,
                                KeyframeAnimations.m_253186_(-2.0F, 0.0F, 3.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F,
                                KeyframeAnimations.m_253186_(-2.0F, 0.0F, 3.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F,
                                KeyframeAnimations.m_253186_(-2.0F, 0.0F, 3.0F),
                                AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addDeathHair1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 1.08 on axis x
        // (half the typical peak of hair_1 in the other states).
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0039f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.01425f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.02904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.06386f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.07986f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.09223f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.09895f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.09774f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.08685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.06733f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.00733f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-0.03066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.07231f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.20684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-0.25073f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.29207f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.32962f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-0.36214f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-0.38837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.40709f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-0.41705f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-0.41884f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.42266f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-0.43004f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-0.44069f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.45434f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.47071f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-0.48952f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.51049f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-0.53334f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.58358f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.66608f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.75046f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(-0.80404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.82919f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(-0.87482f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.89475f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-0.91237f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-0.92742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.9396f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-0.94865f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-0.95429f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.95623f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-0.95702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.96285f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.97992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.00327f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.02871f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.05206f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.06914f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(-1.07497f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hair_2 with numbers identical to hair_1's at every keyframe, so the two hair bones
     * always hold the same x, for example -1.07576 from 2.5 on. Both channels are written out in
     * full, so a change to hair_1's curve must be made here as well, value by value, to keep them
     * equal.
     */
    private static void addDeathHair2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: hair_1 scaled by 1.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0039f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.01425f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.02904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.06386f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.07986f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.09223f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.09895f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.09774f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.08685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.06733f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.00733f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-0.03066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.07231f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.20684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-0.25073f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.29207f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.32962f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-0.36214f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-0.38837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.40709f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-0.41705f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-0.41884f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.42266f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-0.43004f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-0.44069f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.45434f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.47071f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-0.48952f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.51049f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-0.53334f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.58358f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.66608f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.75046f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(-0.80404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.82919f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(-0.87482f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.89475f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-0.91237f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-0.92742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.9396f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-0.94865f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-0.95429f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.95623f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-0.95702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.96285f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.97992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.00327f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.02871f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.05206f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.06914f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(-1.07497f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.07576f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the arm_l channel, which moves only on z. Each z is the body channel's z at the same
     * keyframe time multiplied by about -0.11967, which is -6.4621 / 54. Body z of -4.967066 at
     * 0.26667 gives 0.5944, and body z of 48 at 1.8 gives -5.74409. So arm_l first rises slightly,
     * crosses zero between 0.43333 and 0.46667 just as body z does, and rests at -6.4621 from 2.5.
     * forearm_l, hand_l and arm_r are built from these values.
     */
    private static void addDeathArmLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 6.46 on axis z
        // (half the typical peak of arm_l in the other states).
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.02342f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.08561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.17444f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.38361f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.47972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.55402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.5944f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.58712f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.52172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.40443f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.2427f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.04402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.18416f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.43437f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.24248f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.50613f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.75447f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.98003f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.17536f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.33297f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.44542f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.50521f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.51599f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.53895f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.58326f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.64726f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.72926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.82759f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.94058f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.06654f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.20381f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.50558f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -4.00114f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -4.50801f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -4.82987f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -4.98096f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.25509f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.37477f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.48064f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.57101f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.64422f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.69859f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.73243f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.74409f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.74882f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.78386f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -5.88643f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.02669f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.1795f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.31975f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.42233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.45737f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.4621f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.4621f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.4621f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -6.4621f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds forearm_l, with each z equal to arm_l's z at the same time multiplied by 0.6, and x and
     * y staying 0. arm_l's early high of 0.5944 at 0.26667 becomes 0.35664, and its resting
     * -6.4621 becomes -3.87726. hand_l is in turn built from these values.
     */
    private static void addDeathForearmLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: arm_l scaled by 0.6.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.01405f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.05136f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.10467f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.23017f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.28783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.33241f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.35664f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.35227f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.31303f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.24266f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.14562f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.02641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.1105f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.26062f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.74549f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.90368f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.05268f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.18802f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.30522f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.39978f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.46725f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.50313f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.50959f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.52337f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.54996f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.58835f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.63756f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.69655f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.76435f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.83993f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.92229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.10335f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.40068f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.7048f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.89792f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.98858f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.15305f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.22486f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.28838f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.34261f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.38653f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.41915f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.43946f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.44645f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.44929f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.47032f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.53186f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.61601f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.7077f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.79185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.8534f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.87442f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.87726f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.87726f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.87726f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -3.87726f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hand_l, with each z equal to forearm_l's z multiplied by 0.6, which is arm_l's z
     * multiplied by 0.36. forearm_l's 0.35664 at 0.26667 becomes 0.21398, and its resting -3.87726
     * becomes -2.32636. The channel therefore crosses zero in the same interval as arm_l and body
     * z and, like them, holds from 2.5.
     */
    private static void addDeathHandLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: forearm_l scaled by 0.6.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.00843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.03082f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0628f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.1381f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.1727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.19945f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.21398f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.21136f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.18782f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.14559f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.08737f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.01585f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.0663f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.15637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.44729f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.54221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.63161f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.71281f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.78313f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.83987f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.88035f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.90188f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.90576f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.91402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.92997f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.95301f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.98253f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.01793f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.05861f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.10396f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.15337f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.26201f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.44041f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.62288f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.73875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.79315f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.89183f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.93492f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.97303f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.00557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.03192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.05149f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.06368f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.06787f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.06957f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.08219f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.11912f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.16961f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.22462f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.27511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.31204f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.32465f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.32636f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.32636f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.32636f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.32636f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds arm_r as arm_l with every z negated, with x and y staying 0. arm_l's 0.5944 at 0.26667
     * appears here as -0.5944, and its resting -6.4621 as 6.4621. arm_l's x and y are 0, so only z
     * carries the sign change. No forearm or hand channel on the right is derived from this one.
     */
    private static void addDeathArmRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of arm_l (x kept, y and z negated).
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.02342f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.08561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.17444f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.38361f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.47972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.55402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.5944f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.58712f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.52172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.40443f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.2427f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.04402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.18416f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.43437f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.24248f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.50613f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.75447f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.98003f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.17536f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.33297f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.44542f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.50521f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.51599f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.53895f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.58326f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.64726f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.72926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.82759f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.94058f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 3.06654f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 3.20381f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 3.50558f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 4.00114f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 4.50801f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 4.82987f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 4.98096f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.25509f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.37477f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.48064f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.57101f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.64422f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.69859f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.73243f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.74409f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.74882f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.78386f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 5.88643f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.02669f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.1795f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.31975f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.42233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.45737f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.4621f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.4621f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.4621f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 6.4621f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds sash_l, which moves only on x. Each x is the body channel's z at the same time
     * multiplied by about -0.02639, which is -1.42498 / 54. Body z of -4.967066 at 0.26667 gives
     * 0.13107, and body z of 48 at 1.8 gives -1.26665. The value rests at -1.42498 from 2.5.
     * sash_r reuses these numbers.
     */
    private static void addDeathSashLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 1.42 on axis x
        // (half the typical peak of sash_l in the other states).
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.00516f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.01888f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.03847f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.08459f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.10579f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.12217f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.13107f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.12947f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.11505f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.08918f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.05352f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.00971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-0.04061f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.09578f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.27398f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-0.33212f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.38689f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.43663f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-0.4797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-0.51445f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.53925f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-0.55244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-0.55481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.55987f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-0.56965f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-0.58376f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.60184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.62352f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-0.64844f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.67622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-0.70649f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.77303f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.88231f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.99408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(-1.06505f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.09837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(-1.15882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.18521f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-1.20856f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-1.22849f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.24463f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-1.25662f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-1.26408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.26665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-1.2677f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-1.27542f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.29804f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.32897f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.36267f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.3936f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.41621f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(-1.42394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds sash_r with the same numbers as sash_l at every keyframe. sash_l's y and z are 0, so
     * negating them yields 0 again, and the two channels hold identical values, both resting at
     * -1.42498 on x.
     */
    private static void addDeathSashRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of sash_l (x kept, y and z negated).
        builder.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.00516f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.01888f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.03847f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.08459f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.10579f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.12217f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.13107f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.12947f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.11505f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.08918f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.05352f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.00971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-0.04061f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.09578f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.27398f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-0.33212f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.38689f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.43663f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-0.4797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-0.51445f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.53925f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-0.55244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-0.55481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.55987f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-0.56965f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-0.58376f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.60184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.62352f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-0.64844f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.67622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-0.70649f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.77303f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.88231f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.99408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(-1.06505f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.09837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(-1.15882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.18521f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-1.20856f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-1.22849f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.24463f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-1.25662f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-1.26408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.26665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-1.2677f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-1.27542f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.29804f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.32897f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.36267f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.3936f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.41621f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253186_(-1.42394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.42498f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_1, using tail_3's keyframe times and tail_3's values rounded to five decimals. For
     * example, -0.774238 at 1.0 becomes -0.77424, and 1.953418 at 0.5 becomes 1.95342. Round
     * values such as (-2, -1, 3) at 1.2 and (1, 0, 2) from 2.4 carry over unchanged. The rounding
     * keeps tail_3's relations, such as x equal to -z up to 0.5, within the fifth decimal.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_3 scaled by 1.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.1743f, 0.0f, -0.1743f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.60105f, 0.0f, -0.60105f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.13599f, 0.0f, -1.13599f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.63486f, 0.0f, -1.63486f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.95342f, 0.0f, -1.95342f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(1.99225f, -0.00194f, -1.99031f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.93264f, -0.01684f, -1.91579f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(1.81962f, -0.0451f, -1.77452f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(1.45926f, -0.13518f, -1.32408f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.68002f, -0.32999f, -0.35002f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.23031f, -0.55758f, 0.78789f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.09695f, -0.77424f, 1.87119f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.74511f, -0.93628f, 2.68138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-1.96952f, -0.99238f, 2.9619f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-2.0f, -1.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.93589f, -0.97863f, 2.97863f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.75935f, -0.91978f, 2.91978f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.49404f, -0.83135f, 2.83135f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.16364f, -0.72121f, 2.72121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.79181f, -0.59727f, 2.59727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.40224f, -0.46741f, 2.46741f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.01858f, -0.33953f, 2.33953f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.3355f, -0.2215f, 2.2215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.63631f, -0.12123f, 2.12123f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.8602f, -0.0466f, 2.0466f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.98348f, -0.00551f, 2.00551f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_2 with exactly tail_1's numbers, so tail_1, tail_2 and tail_3 follow one curve and
     * reach (1, 0, 2) together at 2.4. A change to that curve has to be written into all three
     * helpers. tail_4 is separate and would not follow such a change.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.1743f, 0.0f, -0.1743f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.60105f, 0.0f, -0.60105f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.13599f, 0.0f, -1.13599f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.63486f, 0.0f, -1.63486f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.95342f, 0.0f, -1.95342f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(1.99225f, -0.00194f, -1.99031f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.93264f, -0.01684f, -1.91579f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(1.81962f, -0.0451f, -1.77452f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(1.45926f, -0.13518f, -1.32408f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.68002f, -0.32999f, -0.35002f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.23031f, -0.55758f, 0.78789f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.09695f, -0.77424f, 1.87119f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.74511f, -0.93628f, 2.68138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-1.96952f, -0.99238f, 2.9619f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-2.0f, -1.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.93589f, -0.97863f, 2.97863f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.75935f, -0.91978f, 2.91978f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.49404f, -0.83135f, 2.83135f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.16364f, -0.72121f, 2.72121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.79181f, -0.59727f, 2.59727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.40224f, -0.46741f, 2.46741f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.01858f, -0.33953f, 2.33953f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.3355f, -0.2215f, 2.2215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.63631f, -0.12123f, 2.12123f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.8602f, -0.0466f, 2.0466f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.98348f, -0.00551f, 2.00551f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds fluke_l, with each value equal to fin_l's at the same time multiplied by 0.6 on both x
     * and z, and y staying 0. fin_l's peak of (-3, 0, -6) at 0.8 becomes (-1.8, 0, -3.6), and its
     * resting (-2, 0, 3) becomes (-1.2, 0, 1.8). The z = 2x relation of fin_l's first segment
     * therefore holds here too, for example (-0.9, 0, -1.8) at 0.4.
     */
    private static void addDeathFlukeLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: fin_l scaled by 0.6.
        builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.00911f, 0.0f, -0.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.07734f, 0.0f, -0.15469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.28125f, 0.0f, -0.5625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.56953f, 0.0f, -1.13906f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.9f, 0.0f, -1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-1.23047f, 0.0f, -2.46094f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.51875f, 0.0f, -3.0375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.72266f, 0.0f, -3.44531f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-1.79089f, 0.0f, -3.58177f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.8f, 0.0f, -3.6f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.79402f, 0.0f, -3.54614f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.77704f, 0.0f, -3.39336f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.75054f, 0.0f, -3.15485f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.71598f, 0.0f, -2.8438f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.67482f, 0.0f, -2.4734f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.62854f, 0.0f, -2.05683f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.57859f, 0.0f, -1.60729f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.52644f, 0.0f, -1.13796f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.47356f, 0.0f, -0.66204f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.42141f, 0.0f, -0.19271f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-1.37146f, 0.0f, 0.25683f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.32518f, 0.0f, 0.6734f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.28402f, 0.0f, 1.0438f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.24946f, 0.0f, 1.35485f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.22296f, 0.0f, 1.59336f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.20598f, 0.0f, 1.74614f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, 1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, 1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, 1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, 1.8f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds fin_r as fin_l with z negated and x kept, so its x always equals fin_l's while z runs
     * the other way. fin_l's (-3, 0, -6) at 0.8 appears as (-3, 0, 6), and its resting (-2, 0, 3)
     * as (-2, 0, -3). The values are fin_l's rounded to five decimals; for example, z of -1.898437
     * at 0.3 becomes 1.89844 after negation.
     */
    private static void addDeathFinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of fin_l (x kept, y and z negated).
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.01519f, 0.0f, 0.03038f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.12891f, 0.0f, 0.25781f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.46875f, 0.0f, 0.9375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.94922f, 0.0f, 1.89844f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.05078f, 0.0f, 4.10156f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.53125f, 0.0f, 5.0625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.87109f, 0.0f, 5.74219f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-2.98481f, 0.0f, 5.96962f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, 6.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-2.99003f, 0.0f, 5.91024f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.96173f, 0.0f, 5.65561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-2.91757f, 0.0f, 5.25809f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-2.85996f, 0.0f, 4.73967f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-2.79137f, 0.0f, 4.12233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-2.71423f, 0.0f, 3.42805f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.63098f, 0.0f, 2.67881f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-2.54407f, 0.0f, 1.8966f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-2.45593f, 0.0f, 1.1034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-2.36902f, 0.0f, 0.32119f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-2.28577f, 0.0f, -0.42805f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-2.20863f, 0.0f, -1.12233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-2.14004f, 0.0f, -1.73967f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-2.08243f, 0.0f, -2.25809f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-2.03827f, 0.0f, -2.65561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-2.00997f, 0.0f, -2.91024f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, -3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, -3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, -3.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, -3.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds fluke_r as fluke_l with z negated, which is also fin_r multiplied by 0.6. fluke_l's
     * (-1.8, 0, -3.6) at 0.8 appears as (-1.8, 0, 3.6), and the channel rests at (-1.2, 0, -1.8)
     * from 2.5. Like the other three fin-family channels, it uses fin_l's keyframe times.
     */
    private static void addDeathFlukeRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of fluke_l (x kept, y and z negated).
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.00911f, 0.0f, 0.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.07734f, 0.0f, 0.15469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.28125f, 0.0f, 0.5625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.56953f, 0.0f, 1.13906f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.9f, 0.0f, 1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-1.23047f, 0.0f, 2.46094f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.51875f, 0.0f, 3.0375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.72266f, 0.0f, 3.44531f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-1.79089f, 0.0f, 3.58177f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.8f, 0.0f, 3.6f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.79402f, 0.0f, 3.54614f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.77704f, 0.0f, 3.39336f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.75054f, 0.0f, 3.15485f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.71598f, 0.0f, 2.8438f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.67482f, 0.0f, 2.4734f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.62854f, 0.0f, 2.05683f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.57859f, 0.0f, 1.60729f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.52644f, 0.0f, 1.13796f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.47356f, 0.0f, 0.66204f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.42141f, 0.0f, 0.19271f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-1.37146f, 0.0f, -0.25683f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.32518f, 0.0f, -0.6734f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.28402f, 0.0f, -1.0438f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.24946f, 0.0f, -1.35485f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.22296f, 0.0f, -1.59336f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.20598f, 0.0f, -1.74614f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, -1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, -1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, -1.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.2f, 0.0f, -1.8f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the weapon_root channel, the only one with target f_232252_ and the only one whose
     * values come from m_253004_, which is passed double literals rather than floats. Every
     * keyframe holds (0.0, 0.0, 0.0), so no two keyframes differ and the channel's value is the
     * same over the whole 2.8. The keyframe times are the same as the body channel's.
     */
    private static void addDeathWeaponRootScale(AnimationDefinition.Builder builder) {
        // Restored channel: holds (0.0, 0.0, 0.0) as in every other state.
        builder.m_232279_("weapon_root", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe(0.0f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_)));
    }
}
