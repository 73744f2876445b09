/*
 * Builds one looping-shaped flight motion, held in the constant FLY, by passing a single
 * AnimationDefinition.Builder through 29 private helpers. Each helper attaches one
 * AnimationChannel of keyframes under its own part name. createFly seeds the builder with 1.3F,
 * the time every channel ends on, calls the helpers in a fixed list and returns the builder's
 * result; this runs once, when the class is initialized. Most channels trace sine curves over θ =
 * 2πt/1.3, sharing one phase so root height, body tilt and the wing beat peak together, while
 * outer wing segments and tail segments lag behind. Nine channels hold a fixed pose, and the right
 * wing repeats the left with its Y and Z values negated.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * A final class with a private constructor, holding only static data, so FLY is reached through
 * the class name and there is no instance state. Every helper is a private static void method that
 * takes the shared builder and returns nothing, so the only output is what createFly hands back
 * into FLY. Across all channels, keyframe times run from 0.0 to 1.3 and every keyframe uses the
 * same interpolation constant, f_232229_.
 */
public final class JinyuXuanhuangFlyAnimations {
    /**
     * Assigned by the static initializer, so Java runs createFly once, the first time the class is
     * initialized, and every reader of FLY then shares that one object. Because the field is final
     * and filled from a method call, an exception thrown while building the channels would appear
     * as a class-initialization failure on first access to the class. It would not appear at the
     * point where FLY is used.
     */
    public static final AnimationDefinition FLY = createFly();

    /**
     * Private and empty so no instance can be made from outside; everything the class offers lives
     * in the static FLY field.
     */
    private JinyuXuanhuangFlyAnimations() {
    }

    /**
     * Creates the single builder, lets each helper attach its channel to it, and returns the
     * finished definition. The helpers share nothing except this builder argument, and each one
     * uses a part name no other helper uses. Each helper's keyframe values are fixed literals, so
     * reordering the calls does not change the numbers that end up in any channel. All helpers
     * must run before the closing builder call, because only that call's result leaves the method.
     */
    private static AnimationDefinition createFly() {
        // 1.3F equals the time of the last keyframe in every channel added below, so this value
        // and those final times have to change together. Shortening or lengthening one without the
        // others leaves them out of step. The chained no-argument call is made before any channel
        // is attached, and its result is the builder object that every helper receives.
        var builder = AnimationDefinition.Builder.m_232275_(1.3F).m_232274_();

        // The root channel is the only one built with target f_232250_ and vector helper
        // m_253126_. The other 28 channels all use target f_232251_ with m_253186_, so copying a
        // root keyframe into another channel, or the reverse, also means swapping both constants.
        addFlyRootPosition(builder);
        // Body, crest and mantle share the root's phase: their most negative values fall on the
        // samples around t = 0.325, where the root peaks. Neck and head, added in between, do not
        // move.
        addFlyBodyRotation(builder);
        // The neck channel is fixed at X = 8, so the angle between body and neck changes only as
        // the body channel sways.
        addFlyNeckRotation(builder);
        addFlyHeadRotation(builder);
        // The crest swings with the body's phase but with amplitude 2 against the body's 1.5.
        addFlyCrestRotation(builder);
        // The mantle repeats the crest curve shifted by +1 on every keyframe.
        addFlyMantleRotation(builder);
        // The left wing chain runs in three steps. wing_l beats with the root's phase, forewing_l
        // lags it by 0.35 rad and handwing_l by 0.68 rad, so the outer segments trail the inner
        // one.
        addFlyWingLRotation(builder);
        addFlyForewingLRotation(builder);
        addFlyHandwingLRotation(builder);
        // The three left-leg channels hold fixed X angles of 56, -46 and 25 for the whole span.
        addFlyThighLRotation(builder);
        addFlyShinLRotation(builder);
        addFlyFootLRotation(builder);
        // The right side repeats the left in the same order. Wing segments carry the left values
        // with Y and Z negated, while the leg angles are copied unchanged.
        addFlyWingRRotation(builder);
        addFlyForewingRRotation(builder);
        addFlyHandwingRRotation(builder);
        // The right-leg angles are identical to the left ones (56, -46, 25), not negated.
        addFlyThighRRotation(builder);
        addFlyShinRRotation(builder);
        addFlyFootRRotation(builder);
        // tail_base is fixed at X = 6. The ten channels after it come in segment and tip pairs and
        // carry a wave down the tail.
        addFlyTailBaseRotation(builder);
        // Each tail segment lags the one before it by 0.3 rad in Y and 0.38 rad in X. Segment n
        // uses 0.3·n and 0.38·n.
        addFlyTail1Rotation(builder);
        // Each tip channel follows the segment added just before it: the same Y values, and X
        // scaled by 5/3.
        addFlyTailTip1Rotation(builder);
        addFlyTail2Rotation(builder);
        addFlyTailTip2Rotation(builder);
        addFlyTail3Rotation(builder);
        addFlyTailTip3Rotation(builder);
        addFlyTail4Rotation(builder);
        addFlyTailTip4Rotation(builder);
        addFlyTail5Rotation(builder);
        // This is the last helper. After it the builder holds all 29 channels, with no part name
        // used twice.
        addFlyTailTip5Rotation(builder);

        // Returns what the builder produces from the channels attached above; FLY keeps this
        // single result for the life of the class.
        return builder.m_232282_();
    }

    /**
     * Attaches the vertical bob of the root. Only the middle component changes; the first and
     * third stay at 0. The middle values fit 31 + 1.8·sin(2πt/1.3). At t = 0.05 the angle is
     * 0.2417 rad and its sine is about 0.2393, so 31 + 1.8 × 0.2393 ≈ 31.4308, which matches the
     * listed 31.43077. The high point of 32.8 falls at t = 0.325, a quarter of the span, and the
     * low point of 29.2 at t = 0.975, three quarters.
     */
    private static void addFlyRootPosition(AnimationDefinition.Builder builder) {
        // Keyframes sit 0.025 apart near the high and low points and 0.05 apart around the midline
        // crossings at 0.0, 0.65 and 1.3. At those crossings the steps are nearly even: 31.0 to
        // 31.43077 and 31.0 to 30.56923 both move 0.43077. Values mirror about t = 0.325 and t =
        // 0.975, so 0.3 and 0.35 both hold 32.78688. Both ends hold 31.0, so the channel finishes
        // where it starts; editing one end alone leaves them unequal.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 31.43077F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, 31.63829F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 31.8365F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, 32.02252F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 32.19362F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, 32.34732F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 32.48137F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, 32.59382F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 32.68303F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 32.7477F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 32.78688F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 32.8F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 32.78688F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, 32.7477F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 32.68303F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, 32.59382F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 32.48137F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, 32.34732F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 32.19362F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, 32.02252F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 31.8365F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, 31.63829F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 31.43077F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 30.56923F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725F, KeyframeAnimations.m_253126_(0.0F, 30.36171F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 30.1635F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775F, KeyframeAnimations.m_253126_(0.0F, 29.97748F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 29.80638F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 29.65268F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 29.51863F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253126_(0.0F, 29.40618F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 29.31697F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253126_(0.0F, 29.2523F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 29.21312F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253126_(0.0F, 29.2F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 29.21312F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253126_(0.0F, 29.2523F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 29.31697F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253126_(0.0F, 29.40618F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 29.51863F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253126_(0.0F, 29.65268F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, 29.80638F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253126_(0.0F, 29.97748F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 30.1635F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253126_(0.0F, 30.36171F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 30.56923F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Tilts the body about X only, with Y and Z fixed at 0. The values fit -8 − 1.5·sin(2πt/1.3).
     * At t = 0.3 the sine is about 0.99271, giving -8 − 1.48906 = -9.48906, as listed. Samples are
     * spaced every 0.05, so the exact extremes, -9.5 at t = 0.325 and -6.5 at t = 0.975, are never
     * stored. The samples on either side of each extreme (0.3 and 0.35, 0.95 and 1.0) carry equal
     * values instead.
     */
    private static void addFlyBodyRotation(AnimationDefinition.Builder builder) {
        // Shares the root's phase: the body is most negative (-9.48906) on the samples around t =
        // 0.325, where root height peaks at 32.8 and wing_l's Z reaches -35. The channel has 27
        // evenly spaced keyframes from 0.0 to 1.3. The first and last both hold -8, the centre of
        // the swing.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.35897F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-8.69708F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-8.99468F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-9.23448F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-9.40252F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-9.48906F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-9.48906F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-9.40252F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-9.23448F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-8.99468F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-8.69708F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-8.35897F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-7.64103F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-7.30292F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-7.00532F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-6.76552F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-6.59748F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-6.51094F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-6.51094F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-6.59748F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-6.76552F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-7.00532F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-7.30292F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-7.64103F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Holds the neck at a constant X angle of 8 across the whole span, since the only two
     * keyframes, at 0.0 and 1.3, carry equal values. Making the neck move would need keyframes
     * added between them, using the same interpolation constant as the rest of the file.
     */
    private static void addFlyNeckRotation(AnimationDefinition.Builder builder) {
        // Only the X component is non-zero. Changing the 8 at one end without the other would turn
        // this fixed pose into a change spread across the 1.3 span.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Keeps the head at a fixed X angle of 4, half the neck's 8. With both channels constant, the
     * head-to-neck angle stays the same while body, crest and mantle move.
     */
    private static void addFlyHeadRotation(AnimationDefinition.Builder builder) {
        // Two equal keyframes at the two ends of the span, the same layout the neck, the leg
        // channels and tail_base use for their fixed poses.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Swings the crest about X with the body's phase but a larger amplitude. The values fit -8 −
     * 2·sin(2πt/1.3): at t = 0.05, 2 × 0.2393 = 0.4786, giving -8.4786, the listed -8.47863. The
     * crest ranges from -10 to -6, against -9.5 to -6.5 for the body, so its swing is a third
     * larger (2 against 1.5) around the same centre of -8.
     */
    private static void addFlyCrestRotation(AnimationDefinition.Builder builder) {
        // Keyframes every 0.05 from 0.0 to 1.3. The extremes at 0.325 and 0.975 fall between
        // samples, so the stored extremes are -9.98542 and -6.01458, each repeated on the two
        // samples that straddle the true peak. Both ends hold -8.
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.47863F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-8.92945F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-9.32625F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-9.64597F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-9.87003F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-9.98542F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-9.98542F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-9.87003F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-9.64597F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-9.32625F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-8.92945F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-8.47863F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-7.52137F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-7.07055F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-6.67375F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-6.35403F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-6.12997F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-6.01458F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-6.01458F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-6.12997F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-6.35403F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-6.67375F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-7.07055F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-7.52137F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Same curve as the crest moved up by one: the values fit -7 − 2·sin(2πt/1.3). Each mantle
     * keyframe equals the crest keyframe at the same time plus 1; for example, at t = 0.05 the
     * crest holds -8.47863 and the mantle -7.47863. Editing only one of the two channels breaks
     * that fixed offset.
     */
    private static void addFlyMantleRotation(AnimationDefinition.Builder builder) {
        // Ranges from -9 to -5 with samples every 0.05. The pairs at 0.3 and 0.35 (-8.98542) and
        // at 0.95 and 1.0 (-5.01458) straddle the unstored extremes, and both ends hold -7.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-7.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-7.47863F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-7.92945F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-8.32625F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-8.64597F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-8.87003F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-8.98542F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-8.98542F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-8.87003F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.64597F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-8.32625F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-7.92945F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-7.47863F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-7.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-6.52137F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-6.07055F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-5.67375F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-5.35403F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-5.12997F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-5.01458F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-5.01458F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-5.12997F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-5.35403F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-5.67375F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-6.07055F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-6.52137F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-7.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Beats the left wing about Z, with Y fixed at -4 and X at 0. The Z values fit -10 −
     * 25·sin(2πt/1.3): the most negative angle is -35 at t = 0.325 and the most positive is 15 at
     * t = 0.975. The beat is therefore lopsided around its centre of -10. At t = 0.05, 25 × 0.2393
     * ≈ 5.983, giving -15.983, which matches the listed -15.98289.
     */
    private static void addFlyWingLRotation(AnimationDefinition.Builder builder) {
        // Spacing is 0.025 near the two extremes and 0.05 around the centre crossings at 0.0, 0.65
        // and 1.3, the same time grid the root uses. Z changes sign between 0.725 (-1.13488) and
        // 0.75 (1.61808), and again between 1.2 and 1.225. wing_r holds the same numbers with Y
        // and Z negated, so a change here needs the matching change there.
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -10.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -15.98289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -18.86512F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -21.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -24.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -26.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -28.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -30.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -32.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -33.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -35.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -33.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -32.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -30.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -28.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -26.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -24.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -21.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -18.86512F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -15.98289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -10.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -4.01711F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -1.13488F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 1.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 4.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 6.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 8.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 10.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 12.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 13.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 15.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 13.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 12.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 10.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 8.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 6.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 4.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 1.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -1.13488F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -4.01711F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -10.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Moves the middle left wing segment about Z, with Y fixed at 3. The Z values fit
     * -12·sin(2πt/1.3 − 0.35), lagging wing_l by 0.35 rad of phase, about 0.072 in keyframe time
     * (0.35 × 1.3 / 2π). At t = 0, -12 × sin(-0.35) = 12 × 0.34290 ≈ 4.1148, the listed 4.11477.
     * At t = 0.05 the angle is 0.2417 − 0.35 = -0.1083 and the value is about 1.2976, the listed
     * 1.29753.
     */
    private static void addFlyForewingLRotation(AnimationDefinition.Builder builder) {
        // The extremes of ±12 fall near t = 0.397 and t = 1.047, later than wing_l's 0.325 and
        // 0.975. The stored peaks are -11.99906 at 0.4 and 11.99906 at 1.05. Spacing is 0.025 from
        // 0.2 to 0.6 and from 0.85 to 1.25, and 0.05 elsewhere. Unlike wing_l, this curve is
        // centred on 0; both ends hold 4.11477.
        builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 4.11477F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 1.29753F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -1.59513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -4.39508F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -6.93961F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -8.06905F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -9.08083F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -9.96019F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -10.6943F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.27247F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.68626F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.92964F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.99906F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.89351F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.61452F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -11.16617F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -10.55498F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -9.78989F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -8.88203F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -7.84465F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -6.69289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -4.11477F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -1.29753F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 1.59513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 4.39508F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 6.93961F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 8.06905F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 9.08083F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 9.96019F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 10.6943F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.27247F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.68626F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.92964F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.99906F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.89351F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.61452F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 11.16617F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 10.55498F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 9.78989F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 8.88203F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 7.84465F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 6.69289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 3.0F, 4.11477F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The outermost left segment, with Y fixed at 5 and Z fitting -10·sin(2πt/1.3 − 0.68). It lags
     * wing_l by 0.68 rad, nearly twice forewing_l's 0.35. At t = 0, 10 × sin(0.68) ≈ 6.2879, the
     * listed 6.28793. The extremes -10 and 10 fall near t = 0.466 and t = 1.116, and the nearest
     * stored values are -9.98988 at 0.475 and 9.98988 at 1.125.
     */
    private static void addFlyHandwingLRotation(AnimationDefinition.Builder builder) {
        // Spacing is 0.025 from 0.3 to 0.65 and from 0.95 to 1.3, with 0.05 steps before each run.
        // Only the two handwing channels have samples at 0.625 and 1.275. Along the wing, the
        // amplitude shrinks (25, 12, 10) while the lag grows (0, 0.35, 0.68), so this segment
        // swings last. Both ends hold 6.28793.
        builder.m_232279_("handwing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 6.28793F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 4.24436F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 1.95413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -0.44968F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -2.82735F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -5.0407F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -6.96111F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -7.77573F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -8.47696F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.05458F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.50016F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.80721F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.97125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.98988F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.86284F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.59198F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -9.18125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -8.63663F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -7.96607F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.625F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -7.17934F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -6.28793F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.24436F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -1.95413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 0.44968F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 2.82735F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 5.0407F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 6.96111F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 7.77573F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 8.47696F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.05458F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.50016F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.80721F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.97125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.98988F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.86284F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.59198F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 9.18125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 8.63663F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 7.96607F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 7.17934F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 6.28793F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the left thigh at an X angle of 56 for the whole span. Together with shin_l at -46 and
     * foot_l at 25, the left leg holds one pose while the wings and tail move.
     */
    private static void addFlyThighLRotation(AnimationDefinition.Builder builder) {
        // Equal values at 0.0 and 1.3 keep the angle constant. Unlike the wing channels, thigh_r
        // repeats these exact numbers with nothing negated.
        builder.m_232279_("thigh_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the left shin at an X angle of -46, opposite in sign to the thigh's 56. The pair
     * therefore bend in opposite directions, and both stay constant across the span.
     */
    private static void addFlyShinLRotation(AnimationDefinition.Builder builder) {
        // Two equal keyframes at the ends of the span; shin_r copies the same -46.
        builder.m_232279_("shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the left foot at an X angle of 25 for the whole span. It is the last of the three
     * constant left-leg channels.
     */
    private static void addFlyFootLRotation(AnimationDefinition.Builder builder) {
        // Only the X component is set, and both keyframes carry the same 25, as foot_r does.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mirror of wing_l: Y is 4 instead of -4, and every Z value is wing_l's with the sign flipped.
     * Z therefore fits 10 + 25·sin(2πt/1.3), reaching 35 at t = 0.325 and -15 at t = 0.975. At t =
     * 0.05 it holds 15.98289, the negative of the left wing's -15.98289.
     */
    private static void addFlyWingRRotation(AnimationDefinition.Builder builder) {
        // Uses the same time grid as wing_l, 0.025 near the extremes and 0.05 around 0.0, 0.65 and
        // 1.3, so each keyframe pairs one to one with the left channel. Keeping the grids
        // identical is what lets the two sides stay exact negatives at every stored time. Both
        // ends hold 10.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 10.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 15.98289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 18.86512F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 21.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 24.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 26.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 28.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 30.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 32.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 33.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 34.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 34.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 35.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 34.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 34.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 33.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 32.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 30.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 28.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 26.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 24.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 21.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 18.86512F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 15.98289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 10.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 4.01711F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 1.13488F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -1.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -4.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -6.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -8.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -10.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -12.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -13.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -14.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -14.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -15.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -14.81772F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -14.27355F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -13.37541F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -12.1364F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -10.5746F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -8.71277F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -6.57807F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -4.20162F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 4.0F, -1.61808F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 1.13488F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 4.01711F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 10.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Negated copy of forewing_l: Y is -3 instead of 3, and Z fits 12·sin(2πt/1.3 − 0.35). At t =
     * 0 it holds -4.11477, and its stored positive peak is 11.99906 at t = 0.4, the time where the
     * left segment holds -11.99906.
     */
    private static void addFlyForewingRRotation(AnimationDefinition.Builder builder) {
        // The time grid matches forewing_l, with 0.025 spacing from 0.2 to 0.6 and from 0.85 to
        // 1.25, so sample times and signs line up pair by pair. Both ends hold -4.11477.
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -4.11477F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -1.29753F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 1.59513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 4.39508F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 6.93961F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 8.06905F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 9.08083F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 9.96019F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 10.6943F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.27247F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.68626F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.92964F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.99906F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.89351F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.61452F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 11.16617F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 10.55498F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 9.78989F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 8.88203F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 7.84465F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 6.69289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 4.11477F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 1.29753F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -1.59513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -4.39508F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -6.93961F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -8.06905F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -9.08083F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -9.96019F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -10.6943F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.27247F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.68626F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.92964F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.99906F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.89351F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.61452F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -11.16617F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -10.55498F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -9.78989F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -8.88203F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -7.84465F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -6.69289F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -3.0F, -4.11477F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Negated copy of handwing_l: Y is -5, and Z fits 10·sin(2πt/1.3 − 0.68). It starts at
     * -6.28793, reaches its stored high of 9.98988 at 0.475 and its stored low of -9.98988 at
     * 1.125, lagging wing_r by 0.68 rad as on the left side.
     */
    private static void addFlyHandwingRRotation(AnimationDefinition.Builder builder) {
        // Shares handwing_l's grid, including the extra samples at 0.625 and 1.275, so every left
        // and right keyframe pair keeps the same time with opposite Y and Z.
        builder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -6.28793F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -4.24436F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -1.95413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 0.44968F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 2.82735F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 5.0407F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 6.96111F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 7.77573F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 8.47696F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.05458F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.50016F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.80721F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.97125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.98988F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.86284F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.59198F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 9.18125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 8.63663F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 7.96607F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.625F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 7.17934F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 6.28793F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 4.24436F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 1.95413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -0.44968F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -2.82735F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -5.0407F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -6.96111F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -7.77573F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -8.47696F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.05458F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.50016F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.80721F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.97125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.125F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.98988F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.86284F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.59198F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -9.18125F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -8.63663F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -7.96607F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -7.17934F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -6.28793F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the right thigh at an X angle of 56, the same value as thigh_l rather than its
     * negative. Both legs therefore hold the same pose.
     */
    private static void addFlyThighRRotation(AnimationDefinition.Builder builder) {
        // Two equal keyframes at 0.0 and 1.3; changing one side's leg angle without the other
        // makes the legs differ.
        builder.m_232279_("thigh_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the right shin at an X angle of -46, matching shin_l exactly.
     */
    private static void addFlyShinRRotation(AnimationDefinition.Builder builder) {
        // Constant across the span, with equal keyframes at both ends.
        builder.m_232279_("shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the right foot at an X angle of 25, matching foot_l. It is the last of the six
     * constant leg channels.
     */
    private static void addFlyFootRRotation(AnimationDefinition.Builder builder) {
        // Equal keyframes at 0.0 and 1.3; only X is non-zero.
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the tail base at an X angle of 6. Only the segment and tip channels after it move, so
     * the tail's wave begins at tail_1.
     */
    private static void addFlyTailBaseRotation(AnimationDefinition.Builder builder) {
        // Two equal keyframes, the same fixed-pose layout as the neck and legs.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Swings the first tail segment in X and Y, with Z at 0. Y fits -2·sin(2πt/1.3 − 0.3) and X
     * fits -1.8·sin(2πt/1.3 − 0.38). At t = 0, 2 × sin(0.3) = 2 × 0.29552 = 0.59104 and 1.8 ×
     * sin(0.38) = 1.8 × 0.37092 ≈ 0.66766, both as listed. Because X lags Y by 0.08 rad, the pair
     * traces a narrow ellipse rather than a straight line.
     */
    private static void addFlyTail1Rotation(AnimationDefinition.Builder builder) {
        // Later segments grow both lags by the same step: the Y lag is 0.3 times the segment
        // number and the X lag 0.38 times it, so tail_2 uses 0.6 and 0.76 and tail_5 uses 1.5 and
        // 1.9. One step of 0.3 rad is about 0.062 in keyframe time, so tail_5's Y trails tail_1's
        // by about 0.25. There are 27 keyframes at 0.05 spacing, and both ends match.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.24822F, 0.11661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.18565F, -0.36459F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.60873F, -0.82461F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.99642F, -1.2367F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-1.32622F, -1.57692F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.57893F, -1.8255F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.73989F, -1.96798F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.79972F, -1.9961F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.75497F, -1.9082F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.60822F, -1.70941F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.36801F, -1.41127F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.0483F, -1.03112F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.66766F, -0.59104F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.24822F, -0.11661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.18565F, 0.36459F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.60873F, 0.82461F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.99642F, 1.2367F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.32622F, 1.57692F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.57893F, 1.8255F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.73989F, 1.96798F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.79972F, 1.9961F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.75497F, 1.9082F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.60822F, 1.70941F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.36801F, 1.41127F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.0483F, 1.03112F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Pairs with tail_1. The Y column is copied from tail_1 row by row, while X keeps tail_1's
     * 0.38 phase but uses amplitude 3 instead of 1.8. Every tip X value is therefore the segment X
     * value times 5/3; for example, 0.66766 × 5/3 ≈ 1.11276. Changing a segment's Y without its
     * tip, or its X without rescaling the tip, breaks this link.
     */
    private static void addFlyTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Ranges over ±3 in X and ±2 in Y. The most negative stored X is -2.99954 at t = 0.4,
        // close to where -3 falls at t ≈ 0.404 (θ = π/2 + 0.38). Both ends hold (1.11276,
        // 0.59104).
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.11276F, 0.59104F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.41369F, 0.11661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.30941F, -0.36459F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-1.01454F, -0.82461F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.66071F, -1.2367F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-2.21036F, -1.57692F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.63155F, -1.8255F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-2.89981F, -1.96798F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.99954F, -1.9961F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-2.92495F, -1.9082F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.68037F, -1.70941F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.28002F, -1.41127F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.74716F, -1.03112F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.11276F, -0.59104F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.41369F, -0.11661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.30941F, 0.36459F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.01454F, 0.82461F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.66071F, 1.2367F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.21036F, 1.57692F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(2.63155F, 1.8255F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.89981F, 1.96798F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(2.99954F, 1.9961F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.92495F, 1.9082F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(2.68037F, 1.70941F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.28002F, 1.41127F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.74716F, 1.03112F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.11276F, 0.59104F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The second segment, with the same form as tail_1 but both lags doubled. Y fits
     * -2·sin(2πt/1.3 − 0.6) and X fits -1.8·sin(2πt/1.3 − 0.76). At t = 0, 2 × sin(0.6) = 2 ×
     * 0.56464 ≈ 1.12928 and 1.8 × sin(0.76) = 1.8 × 0.68892 ≈ 1.24006, matching the first
     * keyframe.
     */
    private static void addFlyTail2Rotation(AnimationDefinition.Builder builder) {
        // The Y low of -2 arrives at t ≈ 0.449 (θ = π/2 + 0.6), against t ≈ 0.387 for tail_1, and
        // the stored -1.99998 at 0.45 shows it. Both ends hold (1.24006, 1.12928).
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.24006F, 1.12928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.89179F, 0.70144F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.49169F, 0.23283F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.06302F, -0.24932F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.36932F, -0.71697F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.78019F, -1.14295F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.14572F, -1.50252F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.44466F, -1.77476F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.65965F, -1.94385F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.77818F, -1.99998F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.79338F, -1.93988F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.70434F, -1.76704F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.51626F, -1.4915F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.24006F, -1.12928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.89179F, -0.70144F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.49169F, -0.23283F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.06302F, 0.24932F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.36932F, 0.71697F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.78019F, 1.14295F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.14572F, 1.50252F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.44466F, 1.77476F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.65965F, 1.94385F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.77818F, 1.99998F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.79338F, 1.93988F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.70434F, 1.76704F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.51626F, 1.4915F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.24006F, 1.12928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * X is tail_2's X scaled by 5/3 (1.24006 × 5/3 ≈ 2.0668, listed 2.06676), and Y is tail_2's Y
     * unchanged. The tip therefore follows its segment's phase exactly, with a wider X swing.
     */
    private static void addFlyTailTip2Rotation(AnimationDefinition.Builder builder) {
        // Ranges over ±3 in X and ±2 in Y. The stored X extremes are -2.98896 at 0.5 and 2.98896
        // at 1.15, on either side of the exact -3 at t ≈ 0.482. Both ends hold (2.06676, 1.12928).
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.06676F, 1.12928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.48631F, 0.70144F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.81948F, 0.23283F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.10503F, -0.24932F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.61553F, -0.71697F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-1.30032F, -1.14295F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.90953F, -1.50252F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-2.40777F, -1.77476F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.76609F, -1.94385F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-2.96364F, -1.99998F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.98896F, -1.93988F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.84057F, -1.76704F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.5271F, -1.4915F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.06676F, -1.12928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.48631F, -0.70144F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.81948F, -0.23283F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.10503F, 0.24932F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.61553F, 0.71697F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.30032F, 1.14295F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.90953F, 1.50252F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.40777F, 1.77476F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(2.76609F, 1.94385F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.96364F, 1.99998F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(2.98896F, 1.93988F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.84057F, 1.76704F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(2.5271F, 1.4915F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.06676F, 1.12928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The third segment: Y fits -2·sin(2πt/1.3 − 0.9) and X fits -1.8·sin(2πt/1.3 − 1.14). At t =
     * 0, 2 × sin(0.9) = 2 × 0.78333 ≈ 1.56665 and 1.8 × sin(1.14) = 1.8 × 0.90863 ≈ 1.63554, both
     * as listed.
     */
    private static void addFlyTail3Rotation(AnimationDefinition.Builder builder) {
        // Y reaches -2 near t ≈ 0.511 (stored -1.99706 at 0.5), and X reaches -1.8 near t ≈ 0.561
        // (stored -1.79752 at 0.55). These are about 0.062 and 0.079 later than tail_2's lows.
        // Both ends hold (1.63554, 1.56665).
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.40813F, 1.22361F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.72577F, 0.34825F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.12285F, -0.60689F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.94333F, -1.42299F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.54771F, -1.91311F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.79752F, -1.96496F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.7679F, -1.81865F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.63554F, -1.56665F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.09888F, -0.80945F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.31048F, 0.13319F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.54905F, 1.04532F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.28279F, 1.71797F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.72267F, 1.99706F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.7679F, 1.81865F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The tip of the third segment: Y is copied from tail_3 and X equals tail_3's X times 5/3
     * (1.63554 × 5/3 ≈ 2.7259). The stored X runs from -2.99586 at 0.55 to 2.99586 at 1.2.
     */
    private static void addFlyTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Every value here follows from tail_3 by the 5/3 rule on X and a straight copy on Y. A
        // change to tail_3's amplitude or phase needs the same change worked through here. Both
        // ends hold (2.7259, 1.56665).
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.34688F, 1.22361F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.20962F, 0.34825F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.20476F, -0.60689F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.57222F, -1.42299F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-2.57951F, -1.91311F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.99586F, -1.96496F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.9465F, -1.81865F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.7259F, -1.56665F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.83147F, -0.80945F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.51747F, 0.13319F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.91508F, 1.04532F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(2.13799F, 1.71797F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(2.87111F, 1.99706F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(2.9465F, 1.81865F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The fourth segment: Y fits -2·sin(2πt/1.3 − 1.2) and X fits -1.8·sin(2πt/1.3 − 1.52). At t =
     * 0, 2 × sin(1.2) = 2 × 0.93204 ≈ 1.86408 and 1.8 × sin(1.52) = 1.8 × 0.99871 ≈ 1.79768. X
     * starts almost at its positive extreme, so its first step is small (1.79768 to 1.72357).
     */
    private static void addFlyTail4Rotation(AnimationDefinition.Builder builder) {
        // Y crosses zero between 0.2 (0.46249) and 0.25 (-0.01661), one 0.05 step later than
        // tail_3, whose Y crosses between 0.15 and 0.2. Both ends hold (1.79768, 1.86408).
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.72357F, 1.63648F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.28498F, 0.91471F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.55201F, -0.01661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.12596F, -0.49474F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.30741F, -0.94412F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.72292F, -1.33863F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.09641F, -1.65535F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.40619F, -1.87586F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.63424F, -1.98735F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.76731F, -1.98335F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.79768F, -1.86408F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.72357F, -1.63648F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.54929F, -1.31377F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.28498F, -0.91471F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.94598F, -0.46249F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.55201F, 0.01661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.12596F, 0.49474F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.30741F, 0.94412F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.72292F, 1.33863F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.09641F, 1.65535F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.40619F, 1.87586F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.63424F, 1.98735F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.76731F, 1.98335F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The tip of the fourth segment: Y is copied from tail_4 and X is tail_4's X times 5/3
     * (1.79768 × 5/3 ≈ 2.99613). The tip's X therefore starts within 0.004 of its ±3 limit.
     */
    private static void addFlyTailTip4Rotation(AnimationDefinition.Builder builder) {
        // The stored X low is -2.99613 at 0.65 and the high is 2.99613 at both ends, since
        // tail_4's X extreme lies close to the start of the span. Both ends hold (2.99613,
        // 1.86408).
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.87261F, 1.63648F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.14163F, 0.91471F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.92002F, -0.01661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.20993F, -0.49474F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.51236F, -0.94412F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.20487F, -1.33863F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.82736F, -1.65535F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.34364F, -1.87586F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.72373F, -1.98735F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.94552F, -1.98335F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.99613F, -1.86408F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.87261F, -1.63648F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.58215F, -1.31377F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.14163F, -0.91471F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.57664F, -0.46249F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.92002F, 0.01661F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.20993F, 0.49474F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.51236F, 0.94412F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.20487F, 1.33863F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.82736F, 1.65535F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(2.34364F, 1.87586F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.72373F, 1.98735F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(2.94552F, 1.98335F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The last segment: Y fits -2·sin(2πt/1.3 − 1.5) and X fits -1.8·sin(2πt/1.3 − 1.9). At t = 0,
     * 1.8 × sin(1.9) = 1.8 × 0.94630 ≈ 1.70334 and 2 × sin(1.5) = 2 × 0.99749 ≈ 1.99499. Because
     * the X lag passes π/2, X is still rising at the start (1.70334 to 1.79311 at 0.05) and peaks
     * near t ≈ 0.068.
     */
    private static void addFlyTail5Rotation(AnimationDefinition.Builder builder) {
        // Y starts just past its high of 2, which falls at θ = 1.5 − π/2, slightly before t = 0,
        // so its values fall from the first keyframe on. Both ends hold (1.70334, 1.99499).
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.79311F, 1.90316F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.66085F, 1.39946F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.14812F, 0.57515F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.78299F, 0.10003F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.37236F, -0.38091F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.05991F, -0.83971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.4887F, -1.24971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.88908F, -1.58709F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.2378F, -1.83222F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.51458F, -1.97088F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.70334F, -1.99499F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.79311F, -1.90316F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.77867F, -1.70073F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.66085F, -1.39946F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.44652F, -1.01685F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.14812F, -0.57515F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.78299F, -0.10003F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.37236F, 0.38091F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.05991F, 0.83971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.4887F, 1.24971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.88908F, 1.58709F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.2378F, 1.83222F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.51458F, 1.97088F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The tip of the last segment: Y is copied from tail_5 and X is tail_5's X times 5/3 (1.70334
     * × 5/3 ≈ 2.8389). The stored X high is 2.98851 at 0.05 and the low is -2.98851 at 0.7.
     */
    private static void addFlyTailTip5Rotation(AnimationDefinition.Builder builder) {
        // The final channel attached. Like every tail segment and tip, its Z column is 0
        // throughout, its 27 keyframes sit 0.05 apart, and its first and last keyframes are equal.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.8389F, 1.99499F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.98851F, 1.90316F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.76809F, 1.39946F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.91353F, 0.57515F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.30499F, 0.10003F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.62061F, -0.38091F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.09984F, -0.83971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.81449F, -1.24971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.48181F, -1.58709F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.063F, -1.83222F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.5243F, -1.97088F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.8389F, -1.99499F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.98851F, -1.90316F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.96444F, -1.70073F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.76809F, -1.39946F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-2.41087F, -1.01685F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.91353F, -0.57515F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.30499F, -0.10003F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.62061F, 0.38091F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.09984F, 0.83971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.81449F, 1.24971F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.48181F, 1.58709F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.063F, 1.83222F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(2.5243F, 1.97088F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.8389F, 1.99499F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
