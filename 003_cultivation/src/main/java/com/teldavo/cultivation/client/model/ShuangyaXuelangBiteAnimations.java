/*
 * Builds one keyframed bite animation, BITE, out of thirty channels, each moving one named model
 * part over the time span 0.0 to 0.6. createBite makes a single builder and passes it to every
 * private helper in turn. Each helper adds one AnimationChannel under a part-name string such as
 * "neck" or "tail_3" and returns nothing, so the helpers share no state other than that builder.
 * Within a helper, a target constant picks the channel kind and a matching KeyframeAnimations
 * factory builds every keyframe value. The whole table is built once, during class initialisation,
 * when BITE is assigned.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static members and is final with a private constructor, so the class exists only to
 * expose BITE and is never instantiated or extended.
 */
public final class ShuangyaXuelangBiteAnimations {

    /**
     * Assigned during class initialisation by running createBite, so all keyframe tables are built
     * the first time the class is touched and every reader gets this same object. Any static field
     * declared further down would still hold its default value while createBite runs, so helpers
     * must not come to depend on such fields.
     */
    public static final AnimationDefinition BITE = createBite();

    /**
     * Kept empty and private so the class can't be instantiated; all access goes through the
     * static BITE field.
     */
    private ShuangyaXuelangBiteAnimations() {
    }

    /**
     * Creates the builder, hands the same instance to all thirty helpers in a fixed sequence, and
     * finalises it only after the last helper has run. The helpers read nothing but their
     * argument, so the result depends only on the keyframe literals below.
     */
    private static AnimationDefinition createBite() {
        // The 0.6000f given to m_232275_ equals the time of the final Keyframe in every channel
        // below. Retiming the animation therefore means changing this value and the last key of
        // each table together, or the two stop lining up.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.6000f);
        // The calls are grouped: body and chest first, then neck, head and jaw, then the left ear
        // and left limbs, the right ear and right limbs, the three spine_frost parts and finally
        // the three tail parts.
        addBiteBodyPosition(builder);
        // Chest is the only part with a f_232252_ channel, and its values are built from doubles
        // rather than floats.
        addBiteChestScale(builder);
        // "neck" is one of three part names that get two channels; here it gets an f_232251_
        // channel, and the next call adds an f_232250_ channel under the same name.
        addBiteNeckRotation(builder);
        // Second neck channel: unlike the first, which keeps growing, this one returns to zero by
        // 0.6.
        addBiteNeckPosition(builder);
        // Head and jaw are the only f_232251_ channels that start and end at zero.
        addBiteHeadRotation(builder);
        // Jaw has the densest table: 43 keys, with spacing as small as 0.008333.
        addBiteJawRotation(builder);
        // Left-side group begins here; the ear and front-limb values mirror or copy the right-side
        // group that starts with addBiteEarRRotation.
        addBiteEarLRotation(builder);
        // front_leg_l gets two channels, this one and the f_232250_ channel added by the next
        // call.
        addBiteFrontLegLRotation(builder);
        addBiteFrontLegLPosition(builder);
        addBiteFrontShinLRotation(builder);
        addBiteFrontPawLRotation(builder);
        addBiteFrontPawLPosition(builder);
        // Hind-limb helpers add only f_232251_ channels; none of the hind parts gets an f_232250_
        // channel.
        addBiteHindLegLRotation(builder);
        addBiteHindShinLRotation(builder);
        addBiteHindPawLRotation(builder);
        // Right-side group starts here, with the same part layout and helper sequence as the left
        // group that begins with addBiteEarLRotation.
        addBiteEarRRotation(builder);
        addBiteFrontLegRRotation(builder);
        addBiteFrontLegRPosition(builder);
        addBiteFrontShinRRotation(builder);
        addBiteFrontPawRRotation(builder);
        addBiteFrontPawRPosition(builder);
        addBiteHindLegRRotation(builder);
        addBiteHindShinRRotation(builder);
        addBiteHindPawRRotation(builder);
        // The three spine_frost channels start from non-zero values, so at 0.0 these parts are not
        // at their zero rotation.
        addBiteSpineFrost1Rotation(builder);
        addBiteSpineFrost2Rotation(builder);
        addBiteSpineFrost3Rotation(builder);
        // The three tail channels share identical third-component values and start from non-zero
        // second components.
        addBiteTail1Rotation(builder);
        addBiteTail2Rotation(builder);
        addBiteTail3Rotation(builder);
        // m_232282_ runs once, after all helpers have added their channels; its result is what
        // BITE holds.
        return builder.m_232282_();
    }

    /**
     * Adds a single f_232250_ channel for "body" whose only moving component is the second: it
     * climbs from 0 at 0.0 to 0.05663 at 0.6, while the first and third components stay 0 in all
     * thirteen keys.
     */
    private static void addBiteBodyPosition(AnimationDefinition.Builder builder) {
        // Keys are spaced 0.05 apart and each step is a little smaller than the one before:
        // 0.00549, then 0.00546 (0.01095 - 0.00549), then 0.00539, down to 0.00340 (0.05663 -
        // 0.05323) for the final step. The last key is not zero, so the pose at 0.6 differs from
        // the pose at 0.0.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.0000f, 0.00549f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.0000f, 0.01095f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.0000f, 0.01634f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.0000f, 0.02163f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.0000f, 0.02679f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.0000f, 0.03178f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.0000f, 0.03658f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.0000f, 0.04115f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.0000f, 0.04546f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.0000f, 0.04950f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.0000f, 0.05323f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.0000f, 0.05663f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Scale-style channel for "chest", built with m_253004_, which takes double arguments; that is
     * why these literals carry many more digits than the float keys elsewhere. The first key is
     * 1.0 in all three components.
     */
    private static void addBiteChestScale(AnimationDefinition.Builder builder) {
        // The first component rises to about 1.00485 and the second to about 1.00647, while the
        // third stays 1.0 throughout. Measured as offsets above 1.0, the second component runs
        // about 1.33 times the first: 0.00063 against 0.00047 at 0.05, and 0.00647 against 0.00485
        // at 0.6.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253004_(1.0000000000000000, 1.0000000000000000, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253004_(1.0004700422286987, 1.0006300210952759, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253004_(1.000939965248108, 1.0012500286102295, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253004_(1.0013999938964844, 1.001870036125183, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253004_(1.0018500089645386, 1.0024700164794922, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253004_(1.0023000240325928, 1.003059983253479, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253004_(1.0027199983596802, 1.0036300420761108, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253004_(1.0031399726867676, 1.0041799545288086, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253004_(1.0035300254821777, 1.004699945449829, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253004_(1.0039000511169434, 1.0052000284194946, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253004_(1.0042400360107422, 1.005660057067871, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253004_(1.0045599937438965, 1.0060800313949585, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253004_(1.0048500299453735, 1.006469964981079, 1.0000000000000000), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First of the two "neck" channels, f_232251_ built with m_253186_. Only the first component
     * moves, falling from 0 to -0.44496 by 0.6 and never coming back.
     */
    private static void addBiteNeckRotation(AnimationDefinition.Builder builder) {
        // Thirteen keys spaced 0.05 apart, with steps that shrink over time: the first is
        // -0.04315, the second -0.04289 (-0.08604 + 0.04315), and the last -0.02674 (-0.44496 +
        // 0.41822). This rotation keeps growing, while the position channel on the same part
        // returns to zero.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.04315f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.08604f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-0.12840f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-0.16996f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-0.21048f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-0.24970f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-0.28737f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-0.32328f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-0.35720f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-0.38891f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-0.41822f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-0.44496f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Second "neck" channel, f_232250_ with m_253126_, with 43 keys at spacings down to 0.008333.
     * It is the only f_232250_ channel here that comes back to zero at 0.6; body, front legs and
     * front paws all end away from zero.
     */
    private static void addBiteNeckPosition(AnimationDefinition.Builder builder) {
        // Keys move out to (0, -0.2, -1.5) by 0.3, hold there through 0.35, then return to 0 at
        // 0.6. The third component stays 7.5 times the second (-0.14850 / -0.01980 at 0.05, -1.344
        // / -0.1792 at 0.4), so every key lies on one line through the origin. The return uses the
        // same fractions as the head channel: 0.896, 0.648, 0.352 and 0.104 of the peak at 0.4,
        // 0.45, 0.5 and 0.55.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333f, KeyframeAnimations.m_253126_(0.0000f, -0.00071f, -0.00531f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253126_(0.0000f, -0.00271f, -0.02029f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250f, KeyframeAnimations.m_253126_(0.0000f, -0.00580f, -0.04353f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253126_(0.0000f, -0.00981f, -0.07358f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.0000f, -0.01980f, -0.14850f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333f, KeyframeAnimations.m_253126_(0.0000f, -0.04236f, -0.31767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.0000f, -0.05189f, -0.38917f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667f, KeyframeAnimations.m_253126_(0.0000f, -0.05824f, -0.43677f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253126_(0.0000f, -0.06020f, -0.45153f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.141667f, KeyframeAnimations.m_253126_(0.0000f, -0.06241f, -0.46807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.0000f, -0.06680f, -0.50102f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333f, KeyframeAnimations.m_253126_(0.0000f, -0.07310f, -0.54824f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253126_(0.0000f, -0.08101f, -0.60755f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750f, KeyframeAnimations.m_253126_(0.0000f, -0.09024f, -0.67680f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253126_(0.0000f, -0.10051f, -0.75383f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.0000f, -0.12301f, -0.92258f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667f, KeyframeAnimations.m_253126_(0.0000f, -0.14620f, -1.09651f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253126_(0.0000f, -0.16778f, -1.25835f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.241667f, KeyframeAnimations.m_253126_(0.0000f, -0.17724f, -1.32933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.0000f, -0.18544f, -1.39080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333f, KeyframeAnimations.m_253126_(0.0000f, -0.19208f, -1.44061f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253126_(0.0000f, -0.19688f, -1.47659f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2750f, KeyframeAnimations.m_253126_(0.0000f, -0.19954f, -1.49658f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.0000f, -0.20000f, -1.50000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.0000f, -0.20000f, -1.50000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.358333f, KeyframeAnimations.m_253126_(0.0000f, -0.19935f, -1.49511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253126_(0.0000f, -0.19745f, -1.48089f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3750f, KeyframeAnimations.m_253126_(0.0000f, -0.19440f, -1.45800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333f, KeyframeAnimations.m_253126_(0.0000f, -0.19028f, -1.42711f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.0000f, -0.17920f, -1.34400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.408333f, KeyframeAnimations.m_253126_(0.0000f, -0.17242f, -1.29311f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4250f, KeyframeAnimations.m_253126_(0.0000f, -0.15680f, -1.17600f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.0000f, -0.12960f, -0.97200f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.0000f, -0.07040f, -0.52800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5250f, KeyframeAnimations.m_253126_(0.0000f, -0.04320f, -0.32400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.541667f, KeyframeAnimations.m_253126_(0.0000f, -0.02758f, -0.20689f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.0000f, -0.02080f, -0.15600f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253126_(0.0000f, -0.00972f, -0.07289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5750f, KeyframeAnimations.m_253126_(0.0000f, -0.00560f, -0.04200f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253126_(0.0000f, -0.00255f, -0.01911f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.591667f, KeyframeAnimations.m_253126_(0.0000f, -0.00065f, -0.00489f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Single-axis f_232251_ channel for "head" with 19 unevenly spaced keys. It rises to 4.0 at
     * 0.3, holds 4.0 through 0.35, and returns to exactly 0 at 0.6.
     */
    private static void addBiteHeadRotation(AnimationDefinition.Builder builder) {
        // The rise has two phases: 0.29828 between 0.1 and 0.15 (1.33606 - 1.03778), then 1.12415
        // between 0.15 and 0.2. The return is point-symmetric about 0.475: 3.888 at 0.375 (0.972
        // of 4.0) pairs with 0.112 at 0.575 (0.028), and 2.592 at 0.45 (0.648) pairs with 1.408 at
        // 0.5 (0.352). Each pair sums to 4.0.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250f, KeyframeAnimations.m_253186_(0.11607f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.39599f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(1.03778f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(1.33606f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750f, KeyframeAnimations.m_253186_(1.80480f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(2.46021f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(3.35559f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(3.70880f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2750f, KeyframeAnimations.m_253186_(3.99087f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(4.00000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(4.00000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3750f, KeyframeAnimations.m_253186_(3.88800f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(3.58400f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(2.59200f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(1.40800f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.41600f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5750f, KeyframeAnimations.m_253186_(0.11200f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Single-axis f_232251_ channel for "jaw" with the largest values in the animation: it peaks
     * at 31.99506 against the head's 4.0, and it is the only channel that settles at zero well
     * before the end.
     */
    private static void addBiteJawRotation(AnimationDefinition.Builder builder) {
        // The opening starts slowly (0.20424 at 0.008333, 6.03027 at 0.05, 17.77344 at 0.1),
        // nearly stalls between 25.70801 at 0.15 and 26.36450 at 0.175, then climbs to 31.99506 at
        // 0.258333. It then drops 14.34344 in the next 0.025 (to 17.65162), reaches 9.0 at 0.3
        // when the head hits its 4.0 peak, 0.05928 at 0.366667, and 0 at 0.4. Five zero keys hold
        // it shut until 0.6.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333f, KeyframeAnimations.m_253186_(0.20424f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.78758f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250f, KeyframeAnimations.m_253186_(1.70593f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(2.91522f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667f, KeyframeAnimations.m_253186_(4.37136f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(6.03027f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333f, KeyframeAnimations.m_253186_(7.84788f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(9.78009f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(17.77344f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333f, KeyframeAnimations.m_253186_(19.61749f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667f, KeyframeAnimations.m_253186_(21.31167f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1250f, KeyframeAnimations.m_253186_(22.81189f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(24.07407f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.141667f, KeyframeAnimations.m_253186_(25.05414f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(25.70801f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333f, KeyframeAnimations.m_253186_(25.99160f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(26.07644f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750f, KeyframeAnimations.m_253186_(26.36450f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(26.82756f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(28.11200f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2250f, KeyframeAnimations.m_253186_(30.30950f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(30.94756f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.241667f, KeyframeAnimations.m_253186_(31.46894f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(31.83200f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333f, KeyframeAnimations.m_253186_(31.99506f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667f, KeyframeAnimations.m_253186_(30.29630f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2750f, KeyframeAnimations.m_253186_(24.72266f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(17.65162f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.291667f, KeyframeAnimations.m_253186_(11.57885f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(9.00000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.308333f, KeyframeAnimations.m_253186_(8.64772f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(7.71234f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3250f, KeyframeAnimations.m_253186_(6.37609f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.341667f, KeyframeAnimations.m_253186_(3.22984f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(1.78426f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.358333f, KeyframeAnimations.m_253186_(0.66667f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(0.05928f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Third-component-only f_232251_ channel for "ear_l", going from 0 to -0.40451. Every key is
     * the negative of the matching key for "ear_r", so the two ears turn by equal amounts in
     * opposite directions.
     */
    private static void addBiteEarLRotation(AnimationDefinition.Builder builder) {
        // Thirteen keys spaced 0.05 apart, with passing values -0.19134 at 0.25 and -0.35355 at
        // 0.5. The step shrinks from 0.03923 at the start to 0.02431 (0.40451 - 0.38020) at the
        // end, and the channel finishes away from zero.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.03923f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.07822f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.11672f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.15451f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.19134f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.22700f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.26125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.29389f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.32472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.35355f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.38020f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, -0.40451f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "front_leg_l", going from 0 to 1.32316. Its numbers
     * are identical key for key to those for "front_leg_r", so both front legs swing the same way
     * rather than mirrored.
     */
    private static void addBiteFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Works together with the front_shin_l and front_paw_l tables: leg plus shin plus paw
        // comes to 0.00010 at 0.05 (0.14315 - 0.30054 + 0.15749) and 0.00942 at 0.6 (1.32316 -
        // 2.77909 + 1.46535). Editing one of the three tables alone changes that combined value.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.14315f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.28163f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.41496f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.54272f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.66449f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.77992f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.88868f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.99049f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(1.08506f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(1.17217f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(1.25160f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(1.32316f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232250_ channel for "front_leg_l", going from 0 to -0.01811. "front_leg_r"
     * uses the same magnitudes with a positive sign, so the two legs shift apart along that axis.
     */
    private static void addBiteFrontLegLPosition(AnimationDefinition.Builder builder) {
        // Steps shrink from 0.00176 per 0.05 at the start to 0.00108 at the end (0.01811 -
        // 0.01703). The other two components stay 0 in every key, and the final offset is not
        // zero.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253126_(-0.00176f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253126_(-0.00352f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253126_(-0.00524f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253126_(-0.00694f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253126_(-0.00859f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253126_(-0.01019f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253126_(-0.01172f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253126_(-0.01318f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253126_(-0.01456f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253126_(-0.01584f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253126_(-0.01703f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253126_(-0.01811f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "front_shin_l", going from 0 to -2.77909. This is the
     * largest magnitude among the limb channels, and it matches "front_shin_r" exactly.
     */
    private static void addBiteFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Roughly cancels the leg and paw tables: at 0.3 it is -1.63779, against 0.77992 + 0.86099
        // = 1.64091 for leg plus paw. The shin's step shrinks from 0.30054 to 0.15036 (2.77909 -
        // 2.62873).
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.30054f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.59131f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-0.87130f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-1.13959f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-1.39534f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-1.63779f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-1.86626f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-2.08012f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-2.27882f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-2.46184f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-2.62873f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-2.77909f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "front_paw_l", going from 0 to 1.46535. It is
     * identical to "front_paw_r" and slightly ahead of front_leg_l at every key, for example
     * 0.86099 against 0.77992 at 0.3.
     */
    private static void addBiteFrontPawLRotation(AnimationDefinition.Builder builder) {
        // Steps shrink from 0.15749 to 0.07985 (1.46535 - 1.38550). Together with the leg table,
        // this sets how much the shin term has to offset.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.15749f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.31007f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.45718f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.59834f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.73308f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.86099f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.98166f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(1.09476f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(1.19995f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(1.29695f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(1.38550f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(1.46535f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Small f_232250_ offset for "front_paw_l" that uses the same signs as "front_paw_r", unlike
     * the front-leg position channels, whose first component flips sign between the sides.
     */
    private static void addBiteFrontPawLPosition(AnimationDefinition.Builder builder) {
        // The first component stays 0, the second rises from 0 to 0.00957, and the third first
        // leaves 0 at 0.1 (-0.00001) and reaches -0.00024 at 0.6. These offsets are small compared
        // with body's 0.05663 and neck's -1.5.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.0000f, 0.00089f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.0000f, 0.00179f, -0.00001f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.0000f, 0.00269f, -0.00002f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.0000f, 0.00357f, -0.00004f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.0000f, 0.00444f, -0.00006f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.0000f, 0.00528f, -0.00008f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.0000f, 0.00610f, -0.00010f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.0000f, 0.00688f, -0.00013f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.0000f, 0.00763f, -0.00016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.0000f, 0.00832f, -0.00019f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.0000f, 0.00897f, -0.00022f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.0000f, 0.00957f, -0.00024f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "hind_leg_l", going from 0 to 0.57725. It is identical
     * to "hind_leg_r".
     */
    private static void addBiteHindLegLRotation(AnimationDefinition.Builder builder) {
        // Leg, shin and paw on the hind limb cancel to within 0.00001 at each of the thirteen
        // keys: 0.05538 - 0.10809 + 0.05271 = 0 at 0.05, 0.32223 - 0.62883 + 0.30660 = 0 at 0.3,
        // and 0.57725 - 1.12640 + 0.54915 = 0 at 0.6. The only non-zero remainder is -0.00001 at
        // 0.55.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.05538f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.11055f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.16516f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.21887f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.27133f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.32223f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.37123f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.41802f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.46229f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.50377f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.54217f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.57725f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "hind_shin_l", going from 0 to -1.12640, identical to
     * "hind_shin_r". Each key is minus the sum of the hind leg and hind paw keys at that time.
     */
    private static void addBiteHindShinLRotation(AnimationDefinition.Builder builder) {
        // Steps shrink from 0.10809 to 0.06843 (1.12640 - 1.05797). Changing this table without
        // matching changes to the leg and paw tables breaks the zero sum.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.10809f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.21575f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-0.32232f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-0.42713f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-0.52951f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-0.62883f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-0.72444f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-0.81573f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-0.90212f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-0.98304f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-1.05797f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-1.12640f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "hind_paw_l", going from 0 to 0.54915 and identical to
     * "hind_paw_r". It trails the hind leg slightly at every key, for example 0.30660 against
     * 0.32223 at 0.3.
     */
    private static void addBiteHindPawLRotation(AnimationDefinition.Builder builder) {
        // Steps shrink from 0.05271 to 0.03336 (0.54915 - 0.51579). This paw makes up the
        // remaining part of the hind shin's magnitude once the leg term is taken away.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.05271f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.10520f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.15716f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.20826f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.25818f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.30660f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.35321f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.39771f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.43983f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.47927f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.51579f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.54915f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Third-component f_232251_ channel for "ear_r", the sign-flipped copy of "ear_l", going from
     * 0 to 0.40451. The mirroring holds only as long as both tables are edited together.
     */
    private static void addBiteEarRRotation(AnimationDefinition.Builder builder) {
        // Passing values are 0.19134 at 0.25 and 0.35355 at 0.5. The first two components stay 0
        // throughout, and the channel ends at 0.40451 rather than returning to zero.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.03923f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.07822f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.11672f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.15451f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.19134f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.22700f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.26125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.29389f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.32472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.35355f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.38020f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.40451f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "front_leg_r". Every key matches front_leg_l, so the
     * right leg swings by the same amount in the same direction.
     */
    private static void addBiteFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Reaches 0.66449 at the midpoint 0.25 and 1.32316 at 0.6. With front_shin_r and
        // front_paw_r, the three values add up to 0.00312 at 0.3 (0.77992 - 1.63779 + 0.86099).
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.14315f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.28163f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.41496f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.54272f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.66449f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.77992f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.88868f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.99049f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(1.08506f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(1.17217f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(1.25160f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(1.32316f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232250_ channel for "front_leg_r", going from 0 to 0.01811. It is the
     * positive mirror of front_leg_l's -0.01811, which keeps the pair symmetric about zero.
     */
    private static void addBiteFrontLegRPosition(AnimationDefinition.Builder builder) {
        // Passes 0.00859 at 0.25 and 0.01584 at 0.5, with a step that shrinks from 0.00176 to
        // 0.00108. The second and third components stay 0.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.00176f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.00352f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.00524f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.00694f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.00859f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.01019f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.01172f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.01318f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.01456f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.01584f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.01703f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.01811f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "front_shin_r", copied key for key from front_shin_l,
     * going from 0 to -2.77909.
     */
    private static void addBiteFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Passes -1.39534 at 0.25 and -2.46184 at 0.5. At 0.5, leg plus paw is 1.17217 + 1.29695 =
        // 2.46912, which leaves 0.00728 after the shin is added.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.30054f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.59131f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-0.87130f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-1.13959f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-1.39534f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-1.63779f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-1.86626f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-2.08012f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-2.27882f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-2.46184f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-2.62873f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-2.77909f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "front_paw_r", identical to front_paw_l, going from 0
     * to 1.46535.
     */
    private static void addBiteFrontPawRRotation(AnimationDefinition.Builder builder) {
        // Passes 0.73308 at 0.25 and 1.29695 at 0.5. Each step is slightly larger than the front
        // leg's matching step: 0.15749 against 0.14315 for the first.
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.15749f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.31007f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.45718f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.59834f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.73308f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.86099f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.98166f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(1.09476f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(1.19995f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(1.29695f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(1.38550f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(1.46535f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * f_232250_ offset for "front_paw_r" with the same values and signs as front_paw_l, so both
     * paws shift identically rather than mirrored.
     */
    private static void addBiteFrontPawRPosition(AnimationDefinition.Builder builder) {
        // The second component climbs to 0.00957 and the third only reaches -0.00024, first
        // leaving 0 at 0.1. Neither returns to zero by 0.6.
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.0000f, 0.00089f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.0000f, 0.00179f, -0.00001f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.0000f, 0.00269f, -0.00002f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.0000f, 0.00357f, -0.00004f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.0000f, 0.00444f, -0.00006f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.0000f, 0.00528f, -0.00008f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.0000f, 0.00610f, -0.00010f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.0000f, 0.00688f, -0.00013f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.0000f, 0.00763f, -0.00016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.0000f, 0.00832f, -0.00019f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.0000f, 0.00897f, -0.00022f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.0000f, 0.00957f, -0.00024f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "hind_leg_r", identical to hind_leg_l, going from 0 to
     * 0.57725.
     */
    private static void addBiteHindLegRRotation(AnimationDefinition.Builder builder) {
        // Passes 0.27133 at 0.25 and 0.50377 at 0.5. At 0.5, this value plus hind_paw_r's 0.47927
        // equals 0.98304, exactly offsetting hind_shin_r.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.05538f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.11055f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.16516f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.21887f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.27133f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.32223f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.37123f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.41802f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.46229f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.50377f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.54217f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.57725f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "hind_shin_r", identical to hind_shin_l, going from 0
     * to -1.12640.
     */
    private static void addBiteHindShinRRotation(AnimationDefinition.Builder builder) {
        // Passes -0.52951 at 0.25, which cancels 0.27133 + 0.25818 from the right hind leg and
        // paw. Keeping the left and right copies equal keeps both hind limbs in the same pose.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.10809f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.21575f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-0.32232f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-0.42713f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-0.52951f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-0.62883f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-0.72444f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-0.81573f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-0.90212f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-0.98304f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-1.05797f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-1.12640f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "hind_paw_r", identical to hind_paw_l, going from 0 to
     * 0.54915.
     */
    private static void addBiteHindPawRRotation(AnimationDefinition.Builder builder) {
        // Passes 0.25818 at 0.25 and 0.47927 at 0.5, staying below the hind leg value at every
        // key.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.05271f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.10520f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.15716f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.20826f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.25818f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.30660f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.35321f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.39771f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.43983f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.47927f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.51579f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.54915f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "spine_frost_1". It starts at 0.21418 rather than 0
     * and falls in total by 0.49812 to end at -0.28394.
     */
    private static void addBiteSpineFrost1Rotation(AnimationDefinition.Builder builder) {
        // Crosses zero between 0.25 (0.00402) and 0.3 (-0.03915). At every key its value is below
        // spine_frost_2's, which in turn is below spine_frost_3's; for example at 0.3 the three
        // are -0.03915, 0.17758 and 0.36627.
        builder.m_232279_("spine_frost_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.21418f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.17377f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.13230f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.09000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.04715f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.00402f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-0.03915f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-0.08207f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-0.12449f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-0.16614f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-0.20676f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-0.24611f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-0.28394f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "spine_frost_2". It starts at 0.39455 and falls by
     * 0.47265 in total to end at -0.07810.
     */
    private static void addBiteSpineFrost2Rotation(AnimationDefinition.Builder builder) {
        // Crosses zero between 0.5 (0.00803) and 0.55 (-0.03514). The step grows over time:
        // 0.03128 for the first 0.05 (0.39455 - 0.36327) and 0.04296 for the last (0.07810 -
        // 0.03514).
        builder.m_232279_("spine_frost_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.39455f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.36327f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.32974f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.29419f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.25682f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.21787f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.17758f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.13619f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.09396f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.05115f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.00803f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-0.03514f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-0.07810f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-component f_232251_ channel for "spine_frost_3". It starts at 0.51262, the highest of
     * the three, and falls by only 0.37254 to end at 0.14008, so it never goes below zero.
     */
    private static void addBiteSpineFrost3Rotation(AnimationDefinition.Builder builder) {
        // The step grows from 0.01722 for the first interval (0.51262 - 0.49540) to 0.04130 for
        // the last (0.18138 - 0.14008), so this part moves slowly at first and fastest at the end.
        builder.m_232279_("spine_frost_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.51262f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.49540f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.47513f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.45193f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.42595f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.39733f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.36627f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.33295f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.29758f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.26037f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.22155f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.18138f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.14008f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * f_232251_ channel for "tail_1" that moves the second and third components. The second goes
     * from 0.48006 to -0.78179, a change of 1.26185, and the third goes from 0 to 0.32361.
     */
    private static void addBiteTail1Rotation(AnimationDefinition.Builder builder) {
        // The second component crosses zero between 0.2 (0.05017) and 0.25 (-0.05976). The third
        // component's keys match tail_2 and tail_3 exactly, with steps shrinking from 0.03138 to
        // 0.01945 (0.32361 - 0.30416).
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.48006f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.0000f, 0.37539f, 0.03138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.0000f, 0.26842f, 0.06257f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.0000f, 0.15978f, 0.09338f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.0000f, 0.05017f, 0.12361f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.0000f, -0.05976f, 0.15307f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0000f, -0.16932f, 0.18160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.0000f, -0.27783f, 0.20900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.0000f, -0.38464f, 0.23511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.0000f, -0.48907f, 0.25978f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.0000f, -0.59048f, 0.28284f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.0000f, -0.68825f, 0.30416f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, -0.78179f, 0.32361f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * f_232251_ channel for "tail_2". The second component starts at 0.90190 and falls by 1.23805
     * to -0.33615; the third matches tail_1 key for key.
     */
    private static void addBiteTail2Rotation(AnimationDefinition.Builder builder) {
        // The second component crosses zero between 0.4 (0.10027) and 0.45 (-0.00960), later than
        // tail_1's crossing. At each key its value lies between tail_1's and tail_3's; at 0.3 the
        // three are -0.16932, 0.31748 and 0.76578.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.90190f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.0000f, 0.81511f, 0.03138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.0000f, 0.72329f, 0.06257f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.0000f, 0.62702f, 0.09338f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.0000f, 0.52687f, 0.12361f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.0000f, 0.42348f, 0.15307f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0000f, 0.31748f, 0.18160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.0000f, 0.20952f, 0.20900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.0000f, 0.10027f, 0.23511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.0000f, -0.00960f, 0.25978f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.0000f, -0.11941f, 0.28284f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.0000f, -0.22849f, 0.30416f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, -0.33615f, 0.32361f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * f_232251_ channel for "tail_3". The second component starts highest of the three at 1.21439
     * and falls by 1.06415 to 0.15024; the third again copies tail_1's values.
     */
    private static void addBiteTail3Rotation(AnimationDefinition.Builder builder) {
        // Unlike tail_1 and tail_2, the second component never reaches zero. Its step grows from
        // 0.05840 for the first interval (1.21439 - 1.15599) to 0.10875 for the last (0.25899 -
        // 0.15024).
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 1.21439f, 0.0000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.0000f, 1.15599f, 0.03138f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000f, KeyframeAnimations.m_253186_(0.0000f, 1.09047f, 0.06257f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.0000f, 1.01822f, 0.09338f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000f, KeyframeAnimations.m_253186_(0.0000f, 0.93969f, 0.12361f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500f, KeyframeAnimations.m_253186_(0.0000f, 0.85537f, 0.15307f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0000f, 0.76578f, 0.18160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500f, KeyframeAnimations.m_253186_(0.0000f, 0.67147f, 0.20900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000f, KeyframeAnimations.m_253186_(0.0000f, 0.57301f, 0.23511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500f, KeyframeAnimations.m_253186_(0.0000f, 0.47103f, 0.25978f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000f, KeyframeAnimations.m_253186_(0.0000f, 0.36613f, 0.28284f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500f, KeyframeAnimations.m_253186_(0.0000f, 0.25899f, 0.30416f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000f, KeyframeAnimations.m_253186_(0.0000f, 0.15024f, 0.32361f), AnimationChannel.Interpolations.f_232229_)));
    }
}
