/*
 * Builds one AnimationDefinition, exposed as HURT, from twenty keyframe channels written out as
 * literal tables. Class initialization runs createHurt once; it starts a builder from 0.65F,
 * passes that builder to one helper per named part, and then returns the result of m_232282_. Each
 * helper adds a single AnimationChannel under its own string key. Every channel uses target
 * f_232251_ and interpolation f_232229_, and runs from time 0.0 to 0.65. Many tables are scaled,
 * doubled or sign-mirrored copies of one another, so a change to one channel usually needs a
 * matching change to its partners.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the finished HURT definition and the private helpers that fill its builder; it is final
 * and cannot be instantiated, so HURT is its only use.
 */
public final class JinyuXuanhuangHurtAnimations {
    /**
     * Set once during class initialization by calling createHurt. This works because createHurt
     * and every helper read no other static field. If a helper later read a static field declared
     * below this line, it would see that field's default null or zero during initialization rather
     * than its intended value.
     */
    public static final AnimationDefinition HURT = createHurt();

    /**
     * The private constructor stops instances from being created; every member that is used is
     * static.
     */
    private JinyuXuanhuangHurtAnimations() {}

    /**
     * Assembles the definition in three phases: body parts first, then the six wing parts, then
     * the ten tail parts. Each helper passes a different string key, so no two calls write
     * channels for the same key. A new part needs its own helper and a call added here before the
     * final m_232282_ call, or its channel never reaches the returned value.
     */
    private static AnimationDefinition createHurt() {
        // The 0.65F given here equals the time of the last keyframe in every channel below. If the
        // final keyframe time of any channel is moved, this value and the other channels' final
        // times should be kept in step.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.65F);

        // Neck, head and mantle follow one shared curve, given different scales; crest follows its
        // own slow drift, which is described at its helper.
        addHurtNeckRotation(builder);
        addHurtHeadRotation(builder);
        addHurtCrestRotation(builder);
        addHurtMantleRotation(builder);

        // Left and right wing parts are sign mirrors of each other. Each right-side table equals
        // the left-side table with its second and third components negated, and its first
        // component kept.
        addHurtWingLRotation(builder);
        addHurtForewingLRotation(builder);
        addHurtHandwingLRotation(builder);
        addHurtWingRRotation(builder);
        addHurtForewingRRotation(builder);
        addHurtHandwingRRotation(builder);

        // Each tail segment is followed by its tip. A tip's first component is twice the segment's
        // first component, and its second and third components are copied unchanged.
        addHurtTail1Rotation(builder);
        addHurtTailTip1Rotation(builder);
        addHurtTail2Rotation(builder);
        addHurtTailTip2Rotation(builder);
        addHurtTail3Rotation(builder);
        addHurtTailTip3Rotation(builder);
        addHurtTail4Rotation(builder);
        addHurtTailTip4Rotation(builder);
        addHurtTail5Rotation(builder);
        addHurtTailTip5Rotation(builder);

        // Called only after all twenty helpers have run, so every channel has been added to the
        // builder before this call's result is returned and stored in HURT.
        return builder.m_232282_();
    }

    /**
     * Adds the "neck" channel. Its keyframes sit 0.025 apart up to 0.3, then 0.05 apart, which
     * packs more samples into the quick early movement. The first and third components follow one
     * shared curve s, with values 7·s and 3·s, and the second component stays at zero.
     */
    private static void addHurtNeckRotation(AnimationDefinition.Builder builder) {
        // Worked example at time 0.2: head's first component is 7.5, so s = 0.75. That gives neck
        // (7·0.75, 0, 3·0.75) = (5.25, 0, 2.25), which matches the table. The curve peaks near
        // time 0.125, where s ≈ 0.99857 and the neck reads 6.98996 and 2.99570. It returns to
        // exactly zero at 0.65, so the channel begins and ends at rest.
        builder.m_232279_(
                "neck",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.78487F, 0.00000F, 0.33637F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(2.63310F, 0.00000F, 1.12847F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0750F, KeyframeAnimations.m_253186_(4.78516F, 0.00000F, 2.05078F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(6.48148F, 0.00000F, 2.77778F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1250F, KeyframeAnimations.m_253186_(6.98996F, 0.00000F, 2.99570F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(6.67700F, 0.00000F, 2.86157F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1750F, KeyframeAnimations.m_253186_(6.04361F, 0.00000F, 2.59012F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(5.25000F, 0.00000F, 2.25000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2250F, KeyframeAnimations.m_253186_(4.45639F, 0.00000F, 1.90988F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(3.82300F, 0.00000F, 1.63843F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2750F, KeyframeAnimations.m_253186_(3.51004F, 0.00000F, 1.50430F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(3.47043F, 0.00000F, 1.48733F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(3.17158F, 0.00000F, 1.35925F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(2.63435F, 0.00000F, 1.12901F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(1.96237F, 0.00000F, 0.84102F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(1.25930F, 0.00000F, 0.53970F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.62879F, 0.00000F, 0.26948F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.17447F, 0.00000F, 0.07477F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "head" channel on the same curve s as neck, with values 10·s for the first
     * component and −6·s for the second. Its third component stays at zero. Unlike neck and
     * mantle, it has extra keyframes at 0.325 and 0.625, so its list is longer; the extra samples
     * keep the same 10 to −6 ratio.
     */
    private static void addHurtHeadRotation(AnimationDefinition.Builder builder) {
        // Check of the ratio at 0.325: first component 4.79611, times −0.6, gives −2.87767, which
        // matches the second component. At 0.2, s = 0.75 gives (7.5, −4.5, 0). The first and last
        // rows are both zero, so the head starts and finishes at rest, like the neck.
        builder.m_232279_(
                "head",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0250F, KeyframeAnimations.m_253186_(1.12124F, -0.67274F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(3.76157F, -2.25694F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0750F, KeyframeAnimations.m_253186_(6.83594F, -4.10156F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(9.25926F, -5.55556F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1250F, KeyframeAnimations.m_253186_(9.98566F, -5.99139F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(9.53857F, -5.72314F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1750F, KeyframeAnimations.m_253186_(8.63373F, -5.18024F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(7.50000F, -4.50000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2250F, KeyframeAnimations.m_253186_(6.36627F, -3.81976F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(5.46143F, -3.27686F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2750F, KeyframeAnimations.m_253186_(5.01434F, -3.00861F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(4.95775F, -2.97465F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3250F, KeyframeAnimations.m_253186_(4.79611F, -2.87767F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(4.53083F, -2.71850F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(3.76335F, -2.25801F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(2.80339F, -1.68203F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(1.79900F, -1.07940F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.89827F, -0.53896F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.24924F, -0.14955F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6250F, KeyframeAnimations.m_253186_(0.06540F, -0.03924F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "crest" channel. Only its first component moves, and it falls steadily from 0 to
     * −1.27896 with no rise in between. Its keyframes are spaced evenly at 0.05 throughout, unlike
     * the 0.025 early spacing of neck, head and mantle.
     */
    private static void addHurtCrestRotation(AnimationDefinition.Builder builder) {
        // The first and last rows differ: 0.0 at time 0 and −1.27896 at 0.65. Whatever pose this
        // channel is left in at the end therefore comes from the last row, not from a return to
        // the starting value. Midpoint sample: −1.06066 at 0.5.
        builder.m_232279_(
                "crest",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(-0.11769F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(-0.23465F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(-0.35017F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.46353F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.57403F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.68099F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.78375F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.88168F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.97417F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-1.06066F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-1.14061F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-1.21353F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-1.27896F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "mantle" channel, which is 8·s on the first component only. The wing_l and wing_r
     * tables are built from these same numbers, so changing a mantle value without changing the
     * wings breaks that link.
     */
    private static void addHurtMantleRotation(AnimationDefinition.Builder builder) {
        // Worked values: s = 0.75 at 0.2 gives 6.00000, and s ≈ 0.92593 at 0.1 gives 7.40741. Both
        // match the rows. The last row is zero, matching the first.
        builder.m_232279_(
                "mantle",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.89699F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(3.00926F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0750F, KeyframeAnimations.m_253186_(5.46875F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(7.40741F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1250F, KeyframeAnimations.m_253186_(7.98853F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(7.63086F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1750F, KeyframeAnimations.m_253186_(6.90698F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(6.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2250F, KeyframeAnimations.m_253186_(5.09302F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(4.36914F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2750F, KeyframeAnimations.m_253186_(4.01147F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(3.96620F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(3.62466F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(3.01068F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(2.24271F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(1.43920F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.71861F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.19940F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "wing_l" channel. Its second component is held at −5 and its third is 80 − 8·s,
     * which is 80 minus the mantle value at the same time. Example at 0.1: 80 − 7.40741 =
     * 72.59259. Example at 0.125: 80 − 7.98853 = 72.01147, the lowest point. The keyframe times
     * match mantle's, row for row.
     */
    private static void addHurtWingLRotation(AnimationDefinition.Builder builder) {
        // The third component starts and ends at 80, so the wing returns to the same value it
        // began with. The dip is deepest at 0.125 and eases back from about 0.3 onward, following
        // the mantle curve in reverse.
        builder.m_232279_(
                "wing_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 80.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 79.10301F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 76.99074F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0750F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 74.53125F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 72.59259F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1250F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 72.01147F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 72.36914F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1750F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 73.09302F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 74.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2250F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 74.90698F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 75.63086F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2750F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 75.98853F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 76.03380F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 76.37534F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 76.98932F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 77.75729F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 78.56080F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 79.28139F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 79.80060F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 80.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "forewing_l" channel with two identical rows, (0, −5, −172) at 0.0 and at 0.65, so
     * it holds one fixed value for the whole length instead of moving.
     */
    private static void addHurtForewingLRotation(AnimationDefinition.Builder builder) {
        // The right-side table in addHurtForewingRRotation is this one with its second and third
        // components negated: (0, 5, 172). Edit both together to keep the two sides mirrored.
        builder.m_232279_(
                "forewing_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, -172.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, -172.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "handwing_l" channel, which is held at (0, 10, 170) by two equal rows at the start
     * and at the end. Like forewing_l, it has no movement of its own in this definition.
     */
    private static void addHurtHandwingLRotation(AnimationDefinition.Builder builder) {
        // Mirrored by handwing_r at (0, −10, −170). Because both rows are equal, the interpolation
        // mode has no effect on this channel's value between them.
        builder.m_232279_(
                "handwing_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 10.00000F, 170.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, 10.00000F, 170.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "wing_r" channel, which is wing_l with its second and third components negated. The
     * second component is held at +5, and the third is −(80 − 8·s). Example at 0.2: −(80 − 6) =
     * −74, matching the row.
     */
    private static void addHurtWingRRotation(AnimationDefinition.Builder builder) {
        // Each row here must stay the exact negation of the wing_l row at the same time. Otherwise
        // the two wings drift apart, which would break the left/right symmetry that every other
        // wing table in this class keeps.
        builder.m_232279_(
                "wing_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -80.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -79.10301F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -76.99074F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0750F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -74.53125F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -72.59259F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1250F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -72.01147F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -72.36914F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1750F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -73.09302F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -74.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2250F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -74.90698F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -75.63086F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2750F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -75.98853F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -76.03380F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -76.37534F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -76.98932F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -77.75729F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -78.56080F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -79.28139F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -79.80060F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -80.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "forewing_r" channel, held at (0, 5, 172) for the full 0.0 to 0.65 span. It is the
     * sign mirror of forewing_l's (0, −5, −172).
     */
    private static void addHurtForewingRRotation(AnimationDefinition.Builder builder) {
        // Two equal rows give a constant value. If this part is ever animated, the keyframe times
        // should stay inside 0.0 to 0.65 like every other channel.
        builder.m_232279_(
                "forewing_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, 172.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, 172.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "handwing_r" channel, held at (0, −10, −170). It mirrors handwing_l's (0, 10, 170)
     * by negating the second and third components.
     */
    private static void addHurtHandwingRRotation(AnimationDefinition.Builder builder) {
        // Constant value from its two equal rows. It is the last of the six wing helpers, all of
        // which keep the left/right sign mirror.
        builder.m_232279_(
                "handwing_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_1" channel, the segment closest to the body. In every row, its third
     * component is the negation of its first, for example (0.14262, 0.36684, −0.14262) at 0.0.
     * Unlike the body channels, none of the tail channels starts or ends at zero, so they begin
     * from a pose that is already offset.
     */
    private static void addHurtTail1Rotation(AnimationDefinition.Builder builder) {
        // The first component changes sign between 0.15 (0.00263) and 0.2 (−0.04445). The second
        // component changes sign between 0.2 (0.02842) and 0.25 (−0.05794). These crossing points
        // move later in each segment further down the tail.
        builder.m_232279_(
                "tail_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.14262F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.09646F, 0.28434F, -0.09646F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.04970F, 0.20009F, -0.04970F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.00263F, 0.11461F, -0.00263F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.04445F, 0.02842F, 0.04445F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.09126F, -0.05794F, 0.09126F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.13751F, -0.14395F, 0.13751F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.18291F, -0.22907F, 0.18291F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.22718F, -0.31277F, 0.22718F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.27005F, -0.39455F, 0.27005F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.31126F, -0.47390F, 0.31126F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.35054F, -0.55032F, 0.35054F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.38767F, -0.62335F, 0.38767F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.42240F, -0.69254F, 0.42240F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_tip_1" channel, built from tail_1 row by row: its first component is doubled,
     * and its second and third are copied. Example at 0.0: 2·0.14262 = 0.28524, and 0.36684 and
     * −0.14262 are unchanged.
     */
    private static void addHurtTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Because the copied second and third components must equal tail_1's exactly, any edit to
        // a tail_1 row needs the same edit here, plus doubling of the first component.
        builder.m_232279_(
                "tail_tip_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.28524F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.19291F, 0.28434F, -0.09646F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.09939F, 0.20009F, -0.04970F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.00526F, 0.11461F, -0.00263F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.08891F, 0.02842F, 0.04445F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.18253F, -0.05794F, 0.09126F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.27502F, -0.14395F, 0.13751F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.36582F, -0.22907F, 0.18291F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.45436F, -0.31277F, 0.22718F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.54010F, -0.39455F, 0.27005F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.62251F, -0.47390F, 0.31126F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.70108F, -0.55032F, 0.35054F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.77533F, -0.62335F, 0.38767F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.84480F, -0.69254F, 0.42240F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_2" channel, with the same rule that the third component is the negation of
     * the first. Its starting values are larger than tail_1's, at (0.27707, 0.69167, −0.27707).
     * Its first component crosses zero between 0.3 and 0.35, which is 0.15 after tail_1's
     * crossing.
     */
    private static void addHurtTail2Rotation(AnimationDefinition.Builder builder) {
        // The second component falls from 0.69167 to −0.36789 and crosses zero between 0.4 and
        // 0.45. That is 0.2 after tail_1's crossing of the same component, and this spacing
        // carries on down the tail.
        builder.m_232279_(
                "tail_2",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.27707F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.23446F, 0.62243F, -0.23446F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.19040F, 0.54935F, -0.19040F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.14517F, 0.47289F, -0.14517F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.09905F, 0.39351F, -0.09905F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.05231F, 0.31170F, -0.05231F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.00526F, 0.22797F, -0.00526F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.04183F, 0.14284F, 0.04183F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.08867F, 0.05682F, 0.08867F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.13495F, -0.02954F, 0.13495F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.18040F, -0.11572F, 0.18040F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.22474F, -0.20119F, 0.22474F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.26770F, -0.28542F, 0.26770F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.30901F, -0.36789F, 0.30901F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_tip_2" channel, derived from tail_2 in the same way that tail_tip_1 is
     * derived from tail_1. Example at 0.65: 2·(−0.30901) = −0.61801 after rounding, with −0.36789
     * and 0.30901 copied.
     */
    private static void addHurtTailTip2Rotation(AnimationDefinition.Builder builder) {
        // Values in these tables are rounded to five decimals, so doubling a segment value can
        // differ from the tip value in the last digit, as in the example above. That is why
        // 0.30901 doubles to 0.61801 rather than 0.61802.
        builder.m_232279_(
                "tail_tip_2",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.55414F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.46892F, 0.62243F, -0.23446F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.38080F, 0.54935F, -0.19040F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.29035F, 0.47289F, -0.14517F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.19810F, 0.39351F, -0.09905F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.10463F, 0.31170F, -0.05231F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.01051F, 0.22797F, -0.00526F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.08367F, 0.14284F, 0.04183F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.17733F, 0.05682F, 0.08867F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.26990F, -0.02954F, 0.13495F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.36081F, -0.11572F, 0.18040F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.44949F, -0.20119F, 0.22474F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.53540F, -0.28542F, 0.26770F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.61801F, -0.36789F, 0.30901F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_3" channel, which keeps the rule that the third component is the negation of
     * the first. It starts at (0.39563, 0.93732, −0.39563). Its first component crosses zero
     * between 0.45 (0.00788) and 0.5 (−0.03921), again 0.15 after the segment before it.
     */
    private static void addHurtTail3Rotation(AnimationDefinition.Builder builder) {
        // The second component reaches zero only at the very end, dropping from 0.08519 at 0.6 to
        // −0.00112 at 0.65. This continues the 0.2 spacing of the second component's crossings
        // that starts with tail_1 and tail_2.
        builder.m_232279_(
                "tail_3",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.35902F, 0.88926F, -0.35902F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.27940F, 0.77703F, -0.27940F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.19289F, 0.64566F, -0.19289F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.10164F, 0.49839F, -0.10164F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.05493F, 0.41992F, -0.05493F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.00788F, 0.33885F, -0.00788F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.03921F, 0.25570F, 0.03921F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.08606F, 0.17097F, 0.08606F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.13239F, 0.08519F, 0.13239F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.17790F, -0.00112F, 0.17790F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_tip_3" channel, which doubles tail_3's first component and copies its other
     * two. Example at 0.0: 2·0.39563 = 0.79126, with 0.93732 and −0.39563 copied.
     */
    private static void addHurtTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Keep every row lined up in time with tail_3. The two tables share all fourteen times,
        // from 0.0 to 0.65 in steps of 0.05.
        builder.m_232279_(
                "tail_tip_3",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.71804F, 0.88926F, -0.35902F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.64039F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.55879F, 0.77703F, -0.27940F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.47375F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.38579F, 0.64566F, -0.19289F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.29544F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.20328F, 0.49839F, -0.10164F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.10986F, 0.41992F, -0.05493F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.01577F, 0.33885F, -0.00788F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.07842F, 0.25570F, 0.03921F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.17213F, 0.17097F, 0.08606F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.26478F, 0.08519F, 0.13239F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.35579F, -0.00112F, 0.17790F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_4" channel, which keeps the rule that the third component is the negation of
     * the first. Its first component stays positive until the last step, where it goes from
     * 0.01051 at 0.6 to −0.03659 at 0.65. The second component stays positive throughout, falling
     * from 1.07565 to 0.36578.
     */
    private static void addHurtTail4Rotation(AnimationDefinition.Builder builder) {
        // Its starting first component, 0.49151, is larger again than tail_3's 0.39563. Starting
        // values grow down the tail, from 0.14262 at tail_1 to 0.55922 at tail_5.
        builder.m_232279_(
                "tail_4",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.49151F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.46300F, 1.05428F, -0.46300F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.43163F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.39760F, 0.99220F, -0.39760F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.36112F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.32241F, 0.90569F, -0.32241F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.28172F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.23929F, 0.79688F, -0.23929F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.19538F, 0.73493F, -0.19538F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.15027F, 0.66845F, -0.15027F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.10423F, 0.59785F, -0.10423F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.05755F, 0.52356F, -0.05755F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.01051F, 0.44605F, -0.01051F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.03659F, 0.36578F, 0.03659F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_tip_4" channel from tail_4 by the usual rule. Example at 0.65: 2·(−0.03659) =
     * −0.07318, with 0.36578 and 0.03659 copied.
     */
    private static void addHurtTailTip4Rotation(AnimationDefinition.Builder builder) {
        // As with the other tips, the second and third components must match the tail_4 row at the
        // same time, or the tip and its segment no longer follow the same rule.
        builder.m_232279_(
                "tail_tip_4",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.98303F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.92600F, 1.05428F, -0.46300F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.86327F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.79521F, 0.99220F, -0.39760F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.72224F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.64483F, 0.90569F, -0.32241F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.56344F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.47857F, 0.79688F, -0.23929F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.39076F, 0.73493F, -0.19538F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.30054F, 0.66845F, -0.15027F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.20846F, 0.59785F, -0.10423F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.11510F, 0.52356F, -0.05755F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.02103F, 0.44605F, -0.01051F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-0.07318F, 0.36578F, 0.03659F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_5" channel, the last segment, which keeps the rule that the third component
     * is the negation of the first. Its first component never changes sign and ends at 0.10682.
     * Its second component first rises from 1.09083 to a high of 1.09957 at 0.1, then falls to
     * 0.69080. It is the only tail segment whose second component goes up at the start.
     */
    private static void addHurtTail5Rotation(AnimationDefinition.Builder builder) {
        // The later crossings in this table fall past 0.65, the end set by the builder, so within
        // this definition tail_5 is cut off before its first component reaches zero.
        builder.m_232279_(
                "tail_5",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.54044F, 1.09859F, -0.54044F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.51833F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.49302F, 1.09378F, -0.49302F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.46467F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.43345F, 1.06203F, -0.43345F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.39957F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.36322F, 1.00414F, -0.36322F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.32463F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.28404F, 0.92152F, -0.28404F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.24170F, 0.87155F, -0.24170F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.19786F, 0.81621F, -0.19786F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.15281F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.10682F, 0.69080F, -0.10682F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "tail_tip_5" channel, the last channel created. It doubles tail_5's first component
     * and copies the rest. Example at 0.1: 2·0.51833 = 1.03665 after rounding, with 1.09957 and
     * −0.51833 copied.
     */
    private static void addHurtTailTip5Rotation(AnimationDefinition.Builder builder) {
        // This is the last helper called by createHurt. Any new channel added after it must still
        // be called before m_232282_, and should end at 0.65 like this one.
        builder.m_232279_(
                "tail_tip_5",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.0500F, KeyframeAnimations.m_253186_(1.08088F, 1.09859F, -0.54044F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1000F, KeyframeAnimations.m_253186_(1.03665F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.98604F, 1.09378F, -0.49302F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.92934F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.86691F, 1.06203F, -0.43345F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.79914F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.72644F, 1.00414F, -0.36322F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.64926F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.56807F, 0.92152F, -0.28404F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.48339F, 0.87155F, -0.24170F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.39573F, 0.81621F, -0.19786F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.30562F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.21363F, 0.69080F, -0.10682F), AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }
}
