/*
 * Builds one keyframed animation definition once, when the class is initialised, and exposes it as
 * a single constant. createSwimFast makes a builder with a length of 1.0f and hands that same
 * builder to one helper per named part; each helper adds one channel of timed three-component
 * keyframes and returns nothing. The builder is then finished and the result stored. Every channel
 * starts and ends on equal values at 0.0 and 1.0, and each moving channel mirrors itself half a
 * cycle later about a fixed centre, so the motion closes on itself. The builder is the only state
 * the helpers share, and it never leaves createSwimFast.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * A final class with a private constructor and only static members, so it serves purely as a
 * holder for the constant below and cannot be subclassed or instantiated from outside.
 */
public final class JiaorenMaleSwimFastAnimations {

    /**
     * Built once, during class initialisation, which the first access to this field triggers;
     * every reader gets the same instance. Static initialisers run in textual order, so a static
     * field added below this line and read by createSwimFast would still hold its default value
     * (null or zero) when the build runs. If createSwimFast throws, class initialisation fails and
     * later uses of the class raise NoClassDefFoundError.
     */
    public static final AnimationDefinition SWIM_FAST = createSwimFast();

    /**
     * Not called anywhere in this file; it exists only to stop instances of the holder being
     * created.
     */
    private JiaorenMaleSwimFastAnimations() {
    }

    /**
     * Creates one builder, passes it to each part helper in turn so each adds its own channel, and
     * then finishes it. The helpers write only into the builder they are given and keep no
     * reference to it, so this method owns the builder from start to end.
     */
    private static AnimationDefinition createSwimFast() {
        // The length 1.0f equals the last key time in every channel below, all of which run from
        // 0.0 to 1.0. If this value changes, the key times have to be rescaled to match. The
        // chained m_232274_() call returns a Builder, and that result is what every helper
        // receives.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.0f).m_232274_();
        // Each of the 26 helper calls adds one channel under a distinct part name, and no name is
        // used twice. The calls start with the central parts: body, chest, neck and head.
        addSwimFastBodyRotation(builder);
        addSwimFastChestRotation(builder);
        addSwimFastNeckRotation(builder);
        addSwimFastHeadRotation(builder);
        addSwimFastHair1Rotation(builder);
        addSwimFastHair2Rotation(builder);
        // ear_l is added together with the left arm helpers and ear_r with the right ones, so each
        // side's ear and arm channels sit together in this sequence.
        addSwimFastEarLRotation(builder);
        // The left arm, forearm and hand are added in chain order. In their data each joint
        // reaches its low one 1/30 step after the one before: 0.333333, 0.366667 and 0.4.
        addSwimFastArmLRotation(builder);
        addSwimFastForearmLRotation(builder);
        addSwimFastHandLRotation(builder);
        addSwimFastEarRRotation(builder);
        // The right arm's helpers follow the same sequence as the left's. Its upper arm, though,
        // runs one 1/30 step ahead of the left upper arm, so the two sides are not exact mirrors.
        addSwimFastArmRRotation(builder);
        addSwimFastForearmRRotation(builder);
        addSwimFastHandRRotation(builder);
        addSwimFastMantleLRotation(builder);
        addSwimFastSashLRotation(builder);
        addSwimFastSashRRotation(builder);
        // The tail segments are added in chain order, tail_1 to tail_4. Each segment's
        // first-component peak falls 0.1 later than the one before.
        addSwimFastTail1Rotation(builder);
        addSwimFastTail2Rotation(builder);
        addSwimFastTail3Rotation(builder);
        addSwimFastTail4Rotation(builder);
        // Fins and flukes alternate by side: left fin, left fluke, right fin, right fluke. Each
        // right channel equals its left counterpart with the second and third components negated.
        addSwimFastFinLRotation(builder);
        addSwimFastFlukeLRotation(builder);
        addSwimFastFinRRotation(builder);
        addSwimFastFlukeRRotation(builder);
        // The only channel with a different target constant, f_232252_, is added last.
        addSwimFastWeaponRootScale(builder);
        // Finishes the builder once all 26 channels are on it. The returned definition is the
        // value SWIM_FAST stores.
        return builder.m_232282_();
    }

    /**
     * The body channel has the largest first component in the file. It rocks between 71.23969 at
     * 0.233333 and 74.76031 at 0.733333 about a centre of 73, passing 73.0 at 0.0, 0.5 and 1.0.
     * Keys half a cycle apart add up to 146 in the first component and cancel in the other two.
     * For example, 71.95962 at 0.1 pairs with 74.04038 at 0.6, and -0.356612 pairs with 0.356612.
     * Editing one key without its partner breaks that symmetry.
     */
    private static void addSwimFastBodyRotation(AnimationDefinition.Builder builder) {
        // Registers under "body" with target f_232251_, the target every part except weapon_root
        // uses. Nothing in this file checks the string against any model. The first and last keys
        // are identical (73.0, 0.445081, -0.999417), which keeps the value continuous where 1.0
        // meets 0.0 if the definition repeats.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(73.0f, 0.445081f, -0.999417f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(71.95962f, -0.356612f, 0.050117f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(71.46713f, -0.833409f, 0.765419f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(71.31663f, -1.022091f, 1.080508f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(71.23969f, -1.166103f, 1.348374f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(71.31663f, -1.297166f, 1.698182f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(71.46713f, -1.27849f, 1.764837f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(71.95962f, -1.076768f, 1.667208f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(72.280075f, -0.902538f, 1.507192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(73.0f, -0.445081f, 0.999417f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(74.04038f, 0.356612f, -0.050117f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(74.53287f, 0.833409f, -0.765419f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(74.68337f, 1.022091f, -1.080508f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(74.76031f, 1.166103f, -1.348374f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(74.68337f, 1.297166f, -1.698182f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(74.53287f, 1.27849f, -1.764837f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(74.04038f, 1.076768f, -1.667208f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(73.719925f, 0.902538f, -1.507192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(73.0f, 0.445081f, -0.999417f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only the first component moves; the other two stay 0.0 in every key. Values run from
     * -3.529974 at 0.266667 to 3.529974 at 0.766667. Each key at t has the negated value at t +
     * 0.5, for example 0.633765 at 0.0 and -0.633765 at 0.5, so the part swings evenly about zero.
     */
    private static void addSwimFastChestRotation(AnimationDefinition.Builder builder) {
        // Key times sit on a 1/30 grid written to six places but skip some slots; here there is
        // nothing at 0.033333, 0.066667 or 0.133333. New keys should keep ascending time order and
        // stay within 0.0 to 1.0, the length given to the builder.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.633765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.534416f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-2.699317f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-3.116502f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-3.397481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-3.529974f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.50819f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-3.333081f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-3.012301f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.559869f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-1.995558f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.633765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.534416f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(2.699317f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(3.116502f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(3.397481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(3.529974f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.50819f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(3.333081f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(3.012301f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.559869f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(1.995558f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.633765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds the part at (-24.0, 0.0, 0.0) for the whole cycle. All eleven keys, one every 0.1,
     * carry that same vector, so any blend between neighbouring keys yields the same value and the
     * part never moves. Changing a single key is enough to introduce motion, and the 0.0 and 1.0
     * keys should stay equal to avoid a jump where the cycle wraps.
     */
    private static void addSwimFastNeckRotation(AnimationDefinition.Builder builder) {
        // Registered on the same builder, with the same target constant, as the moving parts; only
        // the key values differ.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Keeps the third component at 0.0 throughout and rocks the first about -41. Keys half a cycle
     * apart sum to -82, as with -41.246872 at 0.0 and -40.753128 at 0.5, and the extremes are
     * -39.349693 at 0.266667 and -42.650307 at 0.766667. The second component flips sign between
     * such pairs: 0.263003 at 0.5 against -0.263003 at 0.0.
     */
    private static void addSwimFastHeadRotation(AnimationDefinition.Builder builder) {
        // The head's key grid differs from the body's: it has a key at 0.266667 but none at
        // 0.233333. Keys of different parts therefore do not line up one to one, and values should
        // be compared by time, not by list position. The neck stays fixed at -24.0 in its first
        // component, so only this channel gives the head its own swing.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-41.246872f, -0.263003f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-40.239605f, 0.210725f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-39.708828f, 0.492469f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-39.522785f, 0.603963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-39.349693f, 0.744043f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-39.37021f, 0.766507f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-39.461956f, 0.755472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-39.84016f, 0.636272f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-40.753128f, 0.263003f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-41.760395f, -0.210725f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-42.291172f, -0.492469f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-42.477215f, -0.603963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-42.650307f, -0.744043f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-42.62979f, -0.766507f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-42.538044f, -0.755472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-42.15984f, -0.636272f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-41.246872f, -0.263003f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The first component oscillates about -6: -4.695676 at 0.0 and -7.304324 at 0.5 sum to -12,
     * and the extremes are -8.303261 at 0.333333 and -3.696739 at 0.833333. The second and third
     * components flip sign between keys half a cycle apart, and the third is 0.0 at 0.0, 0.5 and
     * 1.0.
     */
    private static void addSwimFastHair1Rotation(AnimationDefinition.Builder builder) {
        // The grid leaves a 0.1 gap from 0.1 to 0.2 and from 0.6 to 0.7, with denser keys near the
        // extremes. A key added here needs a partner at t ± 0.5 to keep the half-cycle symmetry
        // described above.
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.695676f, 0.434415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-6.065407f, -0.474004f, 0.49374f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-7.410155f, -1.20137f, 0.798887f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-8.03242f, -1.44206f, 0.835398f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-8.216272f, -1.469853f, 0.798887f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-8.303261f, -1.433405f, 0.727461f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-8.289588f, -1.334312f, 0.624242f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-8.175848f, -1.176902f, 0.49374f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-7.967013f, -0.968056f, 0.341659f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-7.304324f, -0.434415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-5.934593f, 0.474004f, -0.49374f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-4.589845f, 1.20137f, -0.798887f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-3.96758f, 1.44206f, -0.835398f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.783728f, 1.469853f, -0.798887f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-3.696739f, 1.433405f, -0.727461f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-3.710412f, 1.334312f, -0.624242f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-3.824152f, 1.176902f, -0.49374f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-4.032987f, 0.968056f, -0.341659f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.695676f, 0.434415f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings about zero in all three components: 2.90088 in the first component at 0.0 becomes
     * -2.90088 at 0.5. The first component's low, -3.250614, falls at 0.433333, which is 0.1 later
     * on the same time axis than hair_1's low at 0.333333, so this part trails that one.
     */
    private static void addSwimFastHair2Rotation(AnimationDefinition.Builder builder) {
        // This channel has 23 keys, including ones at 0.033333 and 0.533333. Key counts are free
        // per channel, but the first and last keys must stay equal (2.90088, 1.280481, -0.553736)
        // for the cycle to close without a jump.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.90088f, 1.280481f, -0.553736f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(2.530516f, 0.993936f, -0.330895f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.479022f, 0.304948f, 0.147802f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.507771f, -0.787064f, 0.792884f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-1.771592f, -1.370655f, 1.065936f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.300614f, -1.578445f, 1.135112f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-2.729088f, -1.717248f, 1.154678f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-3.038288f, -1.781f, 1.123779f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-3.2147f, -1.766913f, 1.043766f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-3.250614f, -1.675604f, 0.918135f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-3.144461f, -1.511062f, 0.752377f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.90088f, -1.280481f, 0.553736f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-2.530516f, -0.993936f, 0.330895f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.479022f, -0.304948f, -0.147802f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.507771f, 0.787064f, -0.792884f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(1.771592f, 1.370655f, -1.065936f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(2.300614f, 1.578445f, -1.135112f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(2.729088f, 1.717248f, -1.154678f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(3.038288f, 1.781f, -1.123779f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(3.2147f, 1.766913f, -1.043766f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(3.250614f, 1.675604f, -0.918135f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(3.144461f, 1.511062f, -0.752377f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(2.90088f, 1.280481f, -0.553736f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Leaves the first component at 0.0 and moves the other two in opposite half-cycles. The
     * second and third components are (0.755095, 0.0) at 0.0 and (-0.755095, 0.0) at 0.5. The
     * third component peaks at 1.461947 at 0.733333 and bottoms out at -1.461947 at 0.233333.
     */
    private static void addSwimFastEarLRotation(AnimationDefinition.Builder builder) {
        // ear_r further down holds the same numbers with the second and third components negated
        // at each matching time; for example, -0.864044 here at 0.1 against 0.864044 there. Keep
        // the two channels in step when tuning either ear.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.755095f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, -0.201548f, -0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.0f, -0.819466f, -1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, -1.081206f, -1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(0.0f, -1.295692f, -1.461947f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -1.54788f, -1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(0.0f, -1.574561f, -1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -1.423317f, -0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(0.0f, -1.252002f, -0.597903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, -0.755095f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.201548f, 0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(0.0f, 0.819466f, 1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 1.081206f, 1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(0.0f, 1.295692f, 1.461947f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 1.54788f, 1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(0.0f, 1.574561f, 1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 1.423317f, 0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(0.0f, 1.252002f, 0.597903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.755095f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings about a centre of (7, 3, -6): keys half a cycle apart sum to (14, 6, -12), as with
     * (9.309667, 2.230111, -4.973481) at 0.0 and (4.690333, 3.769889, -7.026519) at 0.5. The first
     * component is lowest, 1.704375, at 0.333333 and highest, 12.295625, at 0.833333. As it falls,
     * the second component rises and the third follows it down.
     */
    private static void addSwimFastArmLRotation(AnimationDefinition.Builder builder) {
        // This channel skips 0.033333, 0.066667 and 0.133333, and likewise 0.533333, 0.566667 and
        // 0.633333 after the half. arm_r below shares the centre mirrored in two components but
        // not the exact values, so an edit to one arm does not carry over to the other.
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(9.309667f, 2.230111f, -4.973481f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(6.058139f, 3.313954f, -6.418605f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(4.014042f, 3.995319f, -7.327092f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(3.166369f, 4.277877f, -7.703836f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(2.486245f, 4.504585f, -8.006113f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(2.003393f, 4.665536f, -8.220714f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.738917f, 4.753694f, -8.338259f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(1.704375f, 4.765208f, -8.353611f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(1.901278f, 4.699574f, -8.266099f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.321019f, 4.55966f, -8.079547f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(2.945254f, 4.351582f, -7.802109f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(3.746701f, 4.084433f, -7.445911f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(4.690333f, 3.769889f, -7.026519f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(7.941861f, 2.686046f, -5.581395f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(9.985958f, 2.004681f, -4.672908f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(10.833631f, 1.722123f, -4.296164f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(11.513755f, 1.495415f, -3.993887f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(11.996607f, 1.334464f, -3.779286f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(12.261083f, 1.246306f, -3.661741f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(12.295625f, 1.234792f, -3.646389f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(12.098722f, 1.300426f, -3.733901f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(11.678981f, 1.44034f, -3.920453f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(11.054746f, 1.648418f, -4.197891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(10.253299f, 1.915567f, -4.554089f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(9.309667f, 2.230111f, -4.973481f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Moves only the first component, which stays negative for the whole cycle. Keys half a cycle
     * apart sum to -16 (-4.782665 at 0.0 and -11.217335 at 0.5), and the extremes are -12.719321
     * at 0.366667 and -3.280679 at 0.866667.
     */
    private static void addSwimFastForearmLRotation(AnimationDefinition.Builder builder) {
        // forearm_r below lists the same times and values key for key, so both forearms move
        // identically. A change meant for both has to be made in both methods, and making the two
        // differ is the only way to give the forearms separate motion in this definition.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.782665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-5.571009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-7.42708f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-10.29033f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-11.098349f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-11.770956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-12.278753f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-12.599548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-12.719321f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-12.632837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-12.343876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-11.865066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-11.217335f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-10.428991f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-8.57292f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-5.70967f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-4.901651f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-4.229044f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.721247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-3.400452f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-3.280679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-3.367163f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-3.656124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(-4.134934f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.782665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Moves the first component about 5: 7.978807 at 0.0 and 2.021193 at 0.5 sum to 10, ranging
     * from 1.465855 at 0.4 up to 8.534145 at 0.9. The second component stays 0.0, and the third is
     * -2.0 in every key, a constant offset rather than motion.
     */
    private static void addSwimFastHandLRotation(AnimationDefinition.Builder builder) {
        // hand_r matches this channel except that its third component is +2.0. The low here at 0.4
        // comes one step after the forearm's low at 0.366667 and two steps after the upper arm's
        // at 0.333333.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(7.978807f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(7.516047f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(6.285666f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(4.101445f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(2.786437f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.260441f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(1.854175f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(1.585398f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.465855f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(1.500771f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(1.68862f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(2.021193f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(2.483953f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(3.714334f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(5.898555f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(7.213563f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(7.739559f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(8.145825f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(8.414602f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(8.534145f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(8.499229f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(8.31138f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(7.978807f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of ear_l: the same key times, a first component of 0.0, and the second and third
     * components negated. At 0.0 this part holds -0.755095 in the second component where ear_l
     * holds 0.755095. Because ear_l itself flips sign every half cycle, this channel's value at t
     * also equals ear_l's value at t + 0.5.
     */
    private static void addSwimFastEarRRotation(AnimationDefinition.Builder builder) {
        // Added after the left arm chain in createSwimFast rather than next to ear_l. The call
        // order there only decides the order in which channels are handed to the builder.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -0.755095f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.201548f, 0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.0f, 0.819466f, 1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 1.081206f, 1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(0.0f, 1.295692f, 1.461947f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 1.54788f, 1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(0.0f, 1.574561f, 1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 1.423317f, 0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(0.0f, 1.252002f, 0.597903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.755095f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.201548f, -0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(0.0f, -0.819466f, -1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -1.081206f, -1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(0.0f, -1.295692f, -1.461947f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -1.54788f, -1.398053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(0.0f, -1.574561f, -1.273057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -1.423317f, -0.864044f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(0.0f, -1.252002f, -0.597903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -0.755095f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Shares arm_l's centre with the second and third components mirrored: keys half a cycle apart
     * sum to (14, -6, 12), so it swings about (7, -3, 6). Its first component bottoms out at
     * 1.69155 at 0.3 and peaks at 12.30845 at 0.8, one 1/30 step earlier than arm_l's 0.333333 and
     * 0.833333.
     */
    private static void addSwimFastArmRRotation(AnimationDefinition.Builder builder) {
        // This channel has keys at 0.133333 and 0.633333 that arm_l lacks, and none at 0.033333 or
        // 0.066667, so the two arms do not share a key grid. Compare their values by time, not by
        // list position.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(8.518406f, -2.493865f, 5.325153f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(5.237604f, -3.587465f, 6.783287f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(4.234687f, -3.921771f, 7.229028f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(3.352628f, -4.215791f, 7.621054f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(2.629976f, -4.456675f, 7.942233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(2.098316f, -4.633895f, 8.178526f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(1.780882f, -4.739706f, 8.319608f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.69155f, -4.769483f, 8.359311f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(1.834221f, -4.721926f, 8.295902f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(2.202663f, -4.599112f, 8.13215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.78077f, -4.40641f, 7.875213f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(3.543279f, -4.15224f, 7.53632f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(4.456863f, -3.847712f, 7.130283f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(5.481594f, -3.506135f, 6.674847f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(8.762396f, -2.412535f, 5.216713f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(9.765313f, -2.078229f, 4.770972f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(10.647372f, -1.784209f, 4.378946f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(11.370024f, -1.543325f, 4.057767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(11.901684f, -1.366105f, 3.821474f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(12.219118f, -1.260294f, 3.680392f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(12.30845f, -1.230517f, 3.640689f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(12.165779f, -1.278074f, 3.704098f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(11.797337f, -1.400888f, 3.86785f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(11.21923f, -1.59359f, 4.124787f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(10.456721f, -1.84776f, 4.46368f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(9.543137f, -2.152288f, 4.869717f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(8.518406f, -2.493865f, 5.325153f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Matches forearm_l key for key: first component only, centred on -8, with extremes -12.719321
     * at 0.366667 and -3.280679 at 0.866667. Unlike the upper arms, the two forearms are not
     * shifted in time against each other.
     */
    private static void addSwimFastForearmRRotation(AnimationDefinition.Builder builder) {
        // The second and third components are 0.0 in every key, so only one component of this part
        // changes during the cycle.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.782665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-5.571009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-7.42708f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-10.29033f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-11.098349f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-11.770956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-12.278753f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-12.599548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-12.719321f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-12.632837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-12.343876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-11.865066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-11.217335f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-10.428991f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-8.57292f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-5.70967f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-4.901651f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-4.229044f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.721247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-3.400452f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-3.280679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-3.367163f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-3.656124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(-4.134934f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.782665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same first-component curve as hand_l, from 7.978807 at 0.0 down to 1.465855 at 0.4 and back.
     * The third component is fixed at +2.0 instead of -2.0, so the two hands rest at opposite
     * offsets while their motion matches.
     */
    private static void addSwimFastHandRRotation(AnimationDefinition.Builder builder) {
        // The constant third component appears in each of the 23 keys. Moving the offset means
        // editing every one of them; a key left behind would make the part jerk near that time.
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(7.978807f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(7.516047f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(6.285666f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(4.101445f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(2.786437f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.260441f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(1.854175f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(1.585398f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.465855f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(1.500771f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(1.68862f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(2.021193f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(2.483953f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(3.714334f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(5.898555f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(7.213563f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(7.739559f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(8.145825f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(8.414602f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(8.534145f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(8.499229f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(8.31138f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(7.978807f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings about (-2.4, 0, 0): -0.88981 at 0.0 and -3.91019 at 0.5 sum to -4.8 in the first
     * component, while the second and third components change sign between those keys (1.149929
     * and 0.899556 at 0.0). The first component reaches -5.549123 at 0.333333 and 0.749123 at
     * 0.833333.
     */
    private static void addSwimFastMantleLRotation(AnimationDefinition.Builder builder) {
        // Its 23 keys leave 0.1 gaps from 0.0 to 0.1 and from 0.5 to 0.6, and shorter gaps from
        // 0.433333 to 0.5 and from 0.933333 to 1.0.
        builder.m_232279_("mantle_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.88981f, 1.149929f, 0.899556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.803095f, 0.127842f, -0.522845f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.038932f, -0.607371f, -1.392822f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-4.562412f, -0.943076f, -1.745538f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-4.991384f, -1.237564f, -2.021966f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-5.307099f, -1.477965f, -2.210025f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-5.495761f, -1.653771f, -2.301494f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-5.549123f, -1.7573f, -2.292378f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-5.464853f, -1.784026f, -2.183073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-5.246635f, -1.732782f, -1.978358f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-4.904004f, -1.605807f, -1.687179f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-3.91019f, -1.149929f, -0.899556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.996905f, -0.127842f, 0.522845f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-0.761068f, 0.607371f, 1.392822f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.237588f, 0.943076f, 1.745538f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(0.191384f, 1.237564f, 2.021966f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(0.507099f, 1.477965f, 2.210025f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.695761f, 1.653771f, 2.301494f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(0.749123f, 1.7573f, 2.292378f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(0.664853f, 1.784026f, 2.183073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.446635f, 1.732782f, 1.978358f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(0.104004f, 1.605807f, 1.687179f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.88981f, 1.149929f, 0.899556f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings about (-3.6, 0, 0): -0.737117 at 0.0 and -6.462883 at 0.5 sum to -7.2, with extremes
     * -7.799396 at 0.366667 and 0.599396 at 0.866667. The third component is 0.0 at 0.0, 0.5 and
     * 1.0 and never goes beyond ±1.670797.
     */
    private static void addSwimFastSashLRotation(AnimationDefinition.Builder builder) {
        // This channel and sash_r share the centre of -3.6 in the first component but reach their
        // lows at different times. sash_r's low of -7.799881 falls at 0.4, one 1/30 step after
        // this channel's low, and this channel has 27 keys against sash_r's 25.
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.737117f, 0.775741f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-1.43861f, 0.237396f, -0.349292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-3.090198f, -0.846436f, -0.987479f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.829935f, -1.783912f, -1.454923f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-5.638006f, -2.145303f, -1.597775f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-6.357006f, -2.412934f, -1.670797f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-6.955511f, -2.575107f, -1.670797f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-7.407365f, -2.624737f, -1.597775f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-7.692818f, -2.559653f, -1.454923f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-7.799396f, -2.382699f, -1.248483f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-7.72244f, -2.101611f, -0.987479f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-7.465313f, -1.728671f, -0.683318f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-7.039254f, -1.280181f, -0.349292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-6.462883f, -0.775741f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-5.76139f, -0.237396f, 0.349292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-4.109802f, 0.846436f, 0.987479f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-2.370065f, 1.783912f, 1.454923f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.561994f, 2.145303f, 1.597775f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-0.842994f, 2.412934f, 1.670797f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-0.244489f, 2.575107f, 1.670797f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.207365f, 2.624737f, 1.597775f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(0.492818f, 2.559653f, 1.454923f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(0.599396f, 2.382699f, 1.248483f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.52244f, 2.101611f, 0.987479f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(0.265313f, 1.728671f, 0.683318f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(-0.160746f, 1.280181f, 0.349292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.737117f, 0.775741f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Keys half a cycle apart sum to -7.2 in the first component and cancel in the other two, as
     * with (-0.183655, -1.258492, -0.333764) at 0.0 and (-7.016345, 1.258492, 0.333764) at 0.5.
     * Its second component starts negative where sash_l's starts positive, so the two parts lean
     * opposite ways at the start.
     */
    private static void addSwimFastSashRRotation(AnimationDefinition.Builder builder) {
        // The grid here has a key at 0.266667 but none at 0.233333, unlike sash_l, and the times
        // must stay ascending with equal keys at 0.0 and 1.0.
        builder.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.183655f, -1.258492f, -0.333764f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.766253f, -0.752034f, 0.015858f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.272119f, 0.335913f, 0.697774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.007587f, 1.365777f, 1.259039f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-4.867788f, 1.80201f, 1.462787f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-6.386791f, 2.422583f, 1.67238f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-6.979205f, 2.579801f, 1.669065f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-7.423932f, 2.624269f, 1.592803f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-7.701535f, 2.554044f, 1.446929f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-7.799881f, 2.372195f, 1.237817f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-7.714672f, 2.08667f, 0.974606f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-7.449632f, 1.709948f, 0.6688f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-7.016345f, 1.258492f, 0.333764f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-6.433747f, 0.752034f, -0.015858f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-4.927881f, -0.335913f, -0.697774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-3.192413f, -1.365777f, -1.259039f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.332212f, -1.80201f, -1.462787f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-0.813209f, -2.422583f, -1.67238f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.220795f, -2.579801f, -1.669065f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(0.223932f, -2.624269f, -1.592803f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(0.501535f, -2.554044f, -1.446929f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.599881f, -2.372195f, -1.237817f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(0.514672f, -2.08667f, -0.974606f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(0.249632f, -1.709948f, -0.6688f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.183655f, -1.258492f, -0.333764f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First of four tail segments whose swing grows and shifts later down the chain. Here the
     * first component centres on zero (3.428107 at 0.0 and -3.428107 at 0.5) and peaks at 5.872606
     * at 0.833333.
     */
    private static void addSwimFastTail1Rotation(AnimationDefinition.Builder builder) {
        // Keys half a cycle apart negate in all three components: the 0.0 and 1.0 keys (3.428107,
        // 1.654721, -0.891308) pair with (-3.428107, -1.654721, 0.891308) at 0.5. Any retimed key
        // should keep that partner.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(3.428107f, 1.654721f, -0.891308f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(2.354827f, 1.382791f, -0.612255f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.049079f, 0.672154f, 0.01276f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-2.444499f, -0.154705f, 0.63557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-3.507519f, -0.567153f, 0.911955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-4.417243f, -0.954813f, 1.148483f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-5.133912f, -1.300744f, 1.334817f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-5.626205f, -1.589826f, 1.462813f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-5.872606f, -1.809425f, 1.526878f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-5.862346f, -1.949944f, 1.52421f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-5.595873f, -2.00524f, 1.454927f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-5.084834f, -1.972898f, 1.322057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-4.351563f, -1.854331f, 1.131406f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-3.428107f, -1.654721f, 0.891308f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-2.354827f, -1.382791f, 0.612255f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.049079f, -0.672154f, -0.01276f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(2.444499f, 0.154705f, -0.63557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(3.507519f, 0.567153f, -0.911955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(4.417243f, 0.954813f, -1.148483f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(5.133912f, 1.300744f, -1.334817f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(5.626205f, 1.589826f, -1.462813f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(5.872606f, 1.809425f, -1.526878f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(5.862346f, 1.949944f, -1.52421f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.595873f, 2.00524f, -1.454927f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(5.084834f, 1.972898f, -1.322057f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(4.351563f, 1.854331f, -1.131406f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(3.428107f, 1.654721f, -0.891308f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Roughly doubles tail_1's swing. The first component is ±11.160251 at 0.0 and 0.5 and peaks
     * at 11.754254 at 0.933333, 0.1 after tail_1's peak. The second and third components stay
     * within about ±2.01 and ±1.53.
     */
    private static void addSwimFastTail2Rotation(AnimationDefinition.Builder builder) {
        // Its keys include 0.066667 and 0.133333 but skip 0.166667, so it has more keys near the
        // start, where the first component drops from 11.160251 to -0.196308 by 0.2.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(11.160251f, 2.00563f, -1.450833f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(10.119531f, 1.969811f, -1.315539f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(8.636539f, 1.847902f, -1.12275f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(6.776089f, 1.64523f, -0.880892f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(4.619492f, 1.370655f, -0.600534f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.196308f, 0.656409f, 0.02552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-2.645037f, 0.247955f, 0.343855f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-4.978165f, -0.171336f, 0.647161f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-7.093723f, -0.583139f, 0.922184f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-8.899251f, -0.969456f, 1.156903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-10.31584f, -1.313402f, 1.341059f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-11.281576f, -1.599947f, 1.466605f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-11.754254f, -1.816567f, 1.528053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-11.713214f, -1.953793f, 1.522718f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-11.160251f, -2.00563f, 1.450833f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-10.119531f, -1.969811f, 1.315539f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-8.636539f, -1.847902f, 1.12275f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-6.776089f, -1.64523f, 0.880892f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-4.619492f, -1.370655f, 0.600534f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.196308f, -0.656409f, -0.02552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(2.645037f, -0.247955f, -0.343855f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(4.978165f, 0.171336f, -0.647161f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(7.093723f, 0.583139f, -0.922184f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(8.899251f, 0.969456f, -1.156903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(10.31584f, 1.313402f, -1.341059f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(11.281576f, 1.599947f, -1.466605f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(11.754254f, 1.816567f, -1.528053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(11.713214f, 1.953793f, -1.522718f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(11.160251f, 2.00563f, -1.450833f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Peaks at 15.291227 in the first component at 0.033333, which is 0.1 after tail_2's peak once
     * the cycle wraps past 1.0. Its third component tracks the first at one tenth the size with
     * the opposite sign, for example 14.702949 against -1.470295 at 0.0 and 8.704143 against
     * -0.870414 at 0.2.
     */
    private static void addSwimFastTail3Rotation(AnimationDefinition.Builder builder) {
        // One of the two tail channels keyed at every 1/30 step from 0.0 to 1.0, 31 keys in all,
        // so its curve has no long gaps between keys.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(14.702949f, 1.609958f, -1.470295f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(15.291227f, 1.823582f, -1.529123f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(15.211204f, 1.957508f, -1.52112f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(14.466379f, 2.005881f, -1.446638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(13.089304f, 1.966588f, -1.30893f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(11.140163f, 1.841345f, -1.114016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(8.704143f, 1.635626f, -0.870414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(5.887711f, 1.358423f, -0.588771f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(2.813958f, 1.02185f, -0.281396f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.382779f, 0.640618f, 0.038278f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-3.562787f, 0.231387f, 0.356279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-6.587083f, -0.187956f, 0.658708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-9.323493f, -0.599085f, 0.932349f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-11.652421f, -0.984031f, 1.165242f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-13.472083f, -1.32597f, 1.347208f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-14.702949f, -1.609958f, 1.470295f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-15.291227f, -1.823582f, 1.529123f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-15.211204f, -1.957508f, 1.52112f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-14.466379f, -2.005881f, 1.446638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-13.089304f, -1.966588f, 1.30893f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-11.140163f, -1.841345f, 1.114016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-8.704143f, -1.635626f, 0.870414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-5.887711f, -1.358423f, 0.588771f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-2.813958f, -1.02185f, 0.281396f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.382779f, -0.640618f, -0.038278f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(3.562787f, -0.231387f, -0.356279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(6.587083f, 0.187956f, -0.658708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(9.323493f, 0.599085f, -0.932349f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(11.652421f, 0.984031f, -1.165242f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(13.472083f, 1.32597f, -1.347208f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(14.702949f, 1.609958f, -1.470295f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Largest swing of the chain: the first component peaks at 17.654844 at 0.133333, another 0.1
     * after tail_3. The peaks for tail_1 to tail_4 fall at 0.833333, 0.933333, 0.033333 and
     * 0.133333, a steady 0.1 delay per segment. Because this peak sits away from 0.0, the value at
     * 0.0 and 0.5 is only ±10.874424.
     */
    private static void addSwimFastTail4Rotation(AnimationDefinition.Builder builder) {
        // Like tail_3, this channel has all 31 grid keys. The first and last keys (10.874424,
        // 0.614989, -0.94245) must stay equal, and the key at 0.5 holds their negation.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(10.874424f, 0.614989f, -0.94245f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(13.540396f, 0.998538f, -1.173501f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(15.614586f, 1.338445f, -1.353264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(17.006346f, 1.619856f, -1.473883f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(17.654844f, 1.830472f, -1.530087f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(17.531742f, 1.961087f, -1.519418f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(16.64242f, 2.005993f, -1.442343f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(15.025743f, 1.963228f, -1.302231f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(12.752369f, 1.83466f, -1.105205f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(9.921656f, 1.625909f, -0.859877f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(6.657318f, 1.346098f, -0.576968f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(3.102024f, 1.007456f, -0.268842f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.588843f, 0.624783f, 0.051033f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-4.253976f, 0.214804f, 0.368678f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-7.733189f, -0.204563f, 0.67021f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-10.874424f, -0.614989f, 0.94245f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-13.540396f, -0.998538f, 1.173501f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-15.614586f, -1.338445f, 1.353264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-17.006346f, -1.619856f, 1.473883f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-17.654844f, -1.830472f, 1.530087f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-17.531742f, -1.961087f, 1.519418f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-16.64242f, -2.005993f, 1.442343f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-15.025743f, -1.963228f, 1.302231f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-12.752369f, -1.83466f, 1.105205f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-9.921656f, -1.625909f, 0.859877f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-6.657318f, -1.346098f, 0.576968f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-3.102024f, -1.007456f, 0.268842f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.588843f, -0.624783f, -0.051033f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(4.253976f, -0.214804f, -0.368678f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(7.733189f, 0.204563f, -0.67021f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(10.874424f, 0.614989f, -0.94245f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings about (0, 0, -3): the first two components negate between keys half a cycle apart,
     * while the third sums to -6. For example, (4.206499, -2.978807, -0.227023) at 0.0 pairs with
     * (-4.206499, 2.978807, -5.772977) at 0.5. The first component's extremes are -4.71364 at
     * 0.433333 and 4.71364 at 0.933333.
     */
    private static void addSwimFastFinLRotation(AnimationDefinition.Builder builder) {
        // There are no keys between 0.1 and 0.2 or between 0.6 and 0.7. fin_r below repeats the
        // first component and negates the other two at each matching time, so edits here belong
        // there too.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(4.206499f, -2.978807f, -0.227023f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(3.669443f, -2.516047f, -0.745128f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(2.972015f, -1.943323f, -1.361783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.144696f, -1.285666f, -2.050035f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.736307f, 0.898555f, -4.235902f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-2.568944f, 2.213563f, -5.4783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.336067f, 2.739559f, -5.949696f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-3.957387f, 3.145825f, -6.292177f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-4.405751f, 3.414602f, -6.490774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4.661562f, 3.534145f, -6.536807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-4.71364f, 3.499229f, -6.428264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-4.55971f, 3.31138f, -6.169891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-4.206499f, 2.978807f, -5.772977f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-3.669443f, 2.516047f, -5.254872f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-2.972015f, 1.943323f, -4.638217f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.144696f, 1.285666f, -3.949965f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.736307f, -0.898555f, -1.764098f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(2.568944f, -2.213563f, -0.5217f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.336067f, -2.739559f, -0.050304f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(3.957387f, -3.145825f, 0.292177f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(4.405751f, -3.414602f, 0.490774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(4.661562f, -3.534145f, 0.536807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(4.71364f, -3.499229f, 0.428264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(4.55971f, -3.31138f, 0.169891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(4.206499f, -2.978807f, -0.227023f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings about (0, 0, -2): the first two components negate across half a cycle, while the
     * third sums to -4, as with (-3.162288, -0.72995, 0.017233) at 0.0 and (3.162288, 0.72995,
     * -4.017233) at 0.5. The first component's low is -9.436448 at 0.2 and its high is 9.436448 at
     * 0.7.
     */
    private static void addSwimFastFlukeLRotation(AnimationDefinition.Builder builder) {
        // Keys jump from 0.4 to 0.5 and from 0.9 to 1.0, so values over those stretches come only
        // from the blend between neighbouring keys. fluke_r mirrors this channel with the second
        // and third components negated.
        builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-3.162288f, -0.72995f, 0.017233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-4.942471f, -0.966269f, 0.860357f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-6.506645f, -1.160358f, 1.578469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-7.786447f, -1.303734f, 2.140185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-8.725944f, -1.39013f, 2.520955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-9.284075f, -1.415771f, 2.704138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-9.436448f, -1.379536f, 2.681727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-9.176403f, -1.283008f, 2.454702f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-8.515304f, -1.130407f, 2.032986f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-7.482046f, -0.928402f, 1.435009f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-6.121787f, -0.685821f, 0.686905f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-4.493977f, -0.413266f, -0.17863f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.669757f, -0.12265f, -1.123767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.162288f, 0.72995f, -4.017233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(4.942471f, 0.966269f, -4.860357f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(6.506645f, 1.160358f, -5.578469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(7.786447f, 1.303734f, -6.140185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(8.725944f, 1.39013f, -6.520955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(9.284075f, 1.415771f, -6.704138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(9.436448f, 1.379536f, -6.681727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(9.176403f, 1.283008f, -6.454702f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(8.515304f, 1.130407f, -6.032986f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(7.482046f, 0.928402f, -5.435009f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(6.121787f, 0.685821f, -4.686905f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(4.493977f, 0.413266f, -3.82137f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.669757f, 0.12265f, -2.876233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-3.162288f, -0.72995f, 0.017233f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Copy of fin_l with the second and third components negated at each matching time. This moves
     * its third-component centre to +3 (0.227023 at 0.0 and 5.772977 at 0.5 sum to 6), while the
     * first component follows fin_l exactly.
     */
    private static void addSwimFastFinRRotation(AnimationDefinition.Builder builder) {
        // Shares fin_l's key grid, including the gaps from 0.1 to 0.2 and from 0.6 to 0.7. Edit
        // both fins together so they stay mirrored.
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(4.206499f, 2.978807f, 0.227023f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(3.669443f, 2.516047f, 0.745128f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(2.972015f, 1.943323f, 1.361783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.144696f, 1.285666f, 2.050035f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.736307f, -0.898555f, 4.235902f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-2.568944f, -2.213563f, 5.4783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.336067f, -2.739559f, 5.949696f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-3.957387f, -3.145825f, 6.292177f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-4.405751f, -3.414602f, 6.490774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4.661562f, -3.534145f, 6.536807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-4.71364f, -3.499229f, 6.428264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-4.55971f, -3.31138f, 6.169891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-4.206499f, -2.978807f, 5.772977f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-3.669443f, -2.516047f, 5.254872f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-2.972015f, -1.943323f, 4.638217f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.144696f, -1.285666f, 3.949965f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.736307f, 0.898555f, 1.764098f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(2.568944f, 2.213563f, 0.5217f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.336067f, 2.739559f, 0.050304f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(3.957387f, 3.145825f, -0.292177f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(4.405751f, 3.414602f, -0.490774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(4.661562f, 3.534145f, -0.536807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(4.71364f, 3.499229f, -0.428264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(4.55971f, 3.31138f, -0.169891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(4.206499f, 2.978807f, 0.227023f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Copy of fluke_l with the second and third components negated, so its third component centres
     * on +2 (-0.017233 at 0.0 and 4.017233 at 0.5 sum to 4). The first component is identical to
     * fluke_l's, running from -9.436448 at 0.2 to 9.436448 at 0.7.
     */
    private static void addSwimFastFlukeRRotation(AnimationDefinition.Builder builder) {
        // Has the same 27 key times as fluke_l, with the same gaps from 0.4 to 0.5 and from 0.9 to
        // 1.0.
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-3.162288f, 0.72995f, -0.017233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-4.942471f, 0.966269f, -0.860357f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-6.506645f, 1.160358f, -1.578469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-7.786447f, 1.303734f, -2.140185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-8.725944f, 1.39013f, -2.520955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-9.284075f, 1.415771f, -2.704138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-9.436448f, 1.379536f, -2.681727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-9.176403f, 1.283008f, -2.454702f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-8.515304f, 1.130407f, -2.032986f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-7.482046f, 0.928402f, -1.435009f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-6.121787f, 0.685821f, -0.686905f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-4.493977f, 0.413266f, 0.17863f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.669757f, 0.12265f, 1.123767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.162288f, -0.72995f, 4.017233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(4.942471f, -0.966269f, 4.860357f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(6.506645f, -1.160358f, 5.578469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(7.786447f, -1.303734f, 6.140185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(8.725944f, -1.39013f, 6.520955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(9.284075f, -1.415771f, 6.704138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(9.436448f, -1.379536f, 6.681727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(9.176403f, -1.283008f, 6.454702f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(8.515304f, -1.130407f, 6.032986f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(7.482046f, -0.928402f, 5.435009f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333f, KeyframeAnimations.m_253186_(6.121787f, -0.685821f, 4.686905f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667f, KeyframeAnimations.m_253186_(4.493977f, -0.413266f, 3.82137f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.669757f, -0.12265f, 2.876233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-3.162288f, 0.72995f, -0.017233f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Unlike every other helper, this one uses target f_232252_ and builds its values with
     * m_253004_, which is passed double literals rather than floats. All eleven keys, one every
     * 0.1, hold (0.0, 0.0, 0.0), so the channel holds that one value for the whole cycle.
     */
    private static void addSwimFastWeaponRootScale(AnimationDefinition.Builder builder) {
        // Registered under "weapon_root". Because its key values never change, the ten keys after
        // 0.0 only repeat the first. A different value would have to be written into every key to
        // hold throughout the cycle; changing one key would only affect the stretch around it.
        builder.m_232279_("weapon_root", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe(0.0f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_)));
    }
}
