/*
 * Builds the keyframe animation held in GLIDE: a 3.2-long cycle for a rigged model whose parts are
 * addressed by names such as body, head, arm_l, tail_1 and weapon_root. Class initialization calls
 * createGlide once. It creates a builder, passes that one builder through 26 private helpers that
 * each register a single channel under one part name, then asks the builder for the finished
 * definition. Every channel holds 33 keyframes spaced 0.1 apart from 0.0 to 3.2, all with
 * interpolation f_232229_, and each channel's keyframe at 3.2 repeats the one at 0.0. The builder
 * is the only state the methods share.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final and never instantiated, so the class is only a container for the GLIDE constant and the
 * private static helpers that fill it. Nothing outside can add channels: every helper is private
 * and receives the builder only from createGlide, so the set of animated parts is fixed once the
 * class initializes. To animate another part, add a helper in the same style and call it from
 * createGlide before the final build call.
 */
public final class JiaorenMaleGlideAnimations {
    /**
     * Assigned in the static initializer, so createGlide runs exactly once, when the class is
     * first initialized, and every reader gets the same AnimationDefinition reference. The field
     * is final and cannot be replaced later; changing the animation means changing the helpers
     * below. If any helper threw during construction, Java would report a class initialization
     * error and GLIDE would never become readable. A bad edit in any channel therefore surfaces on
     * the first access to this class.
     */
    public static final AnimationDefinition GLIDE = createGlide();

    /**
     * Private and empty, so no instance can be created; every member is static, and GLIDE is the
     * only one visible outside the class.
     */
    private JiaorenMaleGlideAnimations() {
    }

    /**
     * Assembles the whole animation in three phases. It creates the builder with a length of 3.2
     * and calls m_232274_ on it, adds the 26 channels through the helpers, then calls m_232282_
     * and returns its result. The helpers are called in a different order from how they are
     * declared below. Each one adds exactly one channel under its own part name, and no two
     * helpers use the same name, so no channel shares a key with another. Keep the build call last
     * so that every channel added here is part of the returned definition.
     */
    private static AnimationDefinition createGlide() {
        // The 3.2F passed here equals the time of the last keyframe in every channel, and with a
        // step of 0.1 between keyframes each channel has 3.2 / 0.1 + 1 = 33 of them. The last
        // keyframe of each channel repeats its first. If this length changes without retiming the
        // keyframes, the end of the cycle no longer lands on that repeated starting pose. Change
        // the length and every channel's timing together.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2F);
        // m_232274_ is invoked once on the fresh builder, before any channel exists, and its
        // return value is ignored. The same builder variable is then handed to every helper and
        // finally to m_232282_, so any effect this call has must be held by that builder object
        // itself.
        builder.m_232274_();

        // Registers the body channel, which carries the largest values in the animation: its first
        // component stays between 51.49 and 52.51 for the whole cycle, while the other two stay
        // within about ±0.51. The body therefore holds a large fixed offset and sways only
        // slightly around it. None of the later channels is computed from these numbers, so
        // changing this offset leaves every other part's values as they are.
        addGlideBodyRotation(builder);
        // Adds the chest channel, which varies only its first component, between -1.019864 and
        // 1.019864; the other two components are 0.0 in all 33 keyframes. Its timing is close to
        // the body's: both reach a turning point around 0.8 to 0.9 and the opposite one around 2.4
        // to 2.5.
        addGlideChestRotation(builder);
        // Adds the neck channel. All 33 of its keyframes hold (-18.0, 0.0, 0.0), so interpolating
        // between any two of them gives -18.0 on the first axis at every time, and the neck keeps
        // one fixed pose while everything else moves.
        addGlideNeckRotation(builder);
        // Adds the head channel: its first component stays between -28.475489 and -27.524511, its
        // second within ±0.220799, and its third is always 0.0. Neck and head both carry a
        // negative first component, -18 and about -28, while the body carries about +52.
        addGlideHeadRotation(builder);
        // Adds hair_1, whose first component runs from -4.319921 at 1.1 up to -1.680079 at 2.7, a
        // centre of -3.0 with a half-range of about 1.32. The hair_2 call on the next line
        // registers the same numbers rounded to five decimals, so a change to this curve has to be
        // copied there as well.
        addGlideHair1Rotation(builder);
        // Adds hair_2, whose keyframes are hair_1's values rounded to five decimals; for example
        // -2.254672 becomes -2.25467 at 0.0. At every sampled time the two hair parts therefore
        // carry the same rotation, to within 0.000005 per component.
        addGlideHair2Rotation(builder);
        // Adds ear_l, the counterpart of ear_r, which is added a few lines later; the order of the
        // two calls does not matter because each registers under its own name. Both ears keep
        // their first component at 0.0 throughout, so only the second and third axes move on
        // either side.
        addGlideEarLRotation(builder);
        // Adds arm_l. Its first component equals arm_r's at every time, so both arms swing the
        // same way on that axis. The second and third have the opposite sign: about 2.49 to 3.51
        // and -13.68 to -12.32 here, against -3.51 to -2.49 and 12.32 to 13.68 on arm_r.
        addGlideArmLRotation(builder);
        // Adds forearm_l, which varies only its first component, between -13.359148 at 1.2 and
        // -10.640852 at 2.8. forearm_r uses the same values at the same times, so the two forearms
        // bend together. Edit both helpers to keep them matched.
        addGlideForearmLRotation(builder);
        // Adds hand_l: its first component moves between 3.98017 and 6.01983 around a centre of
        // 5.0, and its third is fixed at -2.0. hand_r shares the first component exactly and fixes
        // its third at +2.0, the only difference between the two hands.
        addGlideHandLRotation(builder);
        // Adds ear_r, whose first component is 0.0 everywhere. Its third component peaks at 0.84
        // at 0.8 and bottoms out at -0.84 at 2.4, while the second reaches ±0.896434 about 0.3
        // later, at 1.1 and 2.7.
        addGlideEarRRotation(builder);
        // Adds arm_r, all three of whose components swing around (3.0, -3.0, 13.0). For instance,
        // 3.437507 at 0.0 and 2.562493 at 1.6 sum to 6.0. The first component moves most, by about
        // ±1.52.
        addGlideArmRRotation(builder);
        // Adds forearm_r, the same first-component curve as forearm_l: -11.072971 at 0.0,
        // -13.359148 at 1.2 and -10.640852 at 2.8. A few literals in its helper carry a trailing
        // zero, such as -11.782050 against -11.78205 on the left, but denote the same float.
        addGlideForearmRRotation(builder);
        // Adds hand_r. Its third component is held at +2.0 in every keyframe, written once as 2.0F
        // and then as 2F with the same value, opposite to hand_l's -2.0.
        addGlideHandRRotation(builder);
        // Adds mantle_l, which starts and ends at (0, 0, 0). Its first component follows -0.98477
        // · sin(2π · t / 3.2): at t = 0.1 that is -0.98477 × 0.19509 ≈ -0.19212, at 0.8 it reaches
        // -0.98477, and at 2.4 it reaches +0.98477.
        addGlideMantleLRotation(builder);
        // Adds sash_l, which has the same sine shape as mantle_l but a peak of 1.42498. At t = 0.1
        // the value is -1.42498 × 0.19509 ≈ -0.278, matching its keyframe. Both channels are at
        // (0, 0, 0) at 0.0, 1.6 and 3.2, so mantle and sash pass through that value together.
        addGlideSashLRotation(builder);
        // Adds sash_r. sash_l varies only its first component and holds 0.0 on the other two, so
        // negating the second and third changes nothing. sash_r's 33 keyframes are therefore
        // identical to sash_l's, and both sashes move as one.
        addGlideSashRRotation(builder);
        // Adds tail_1, the first of four tail channels that carry the same curve; tail_1 to tail_3
        // are tail_4 rounded to five decimals. Every component changes sign over half a cycle: the
        // first goes from 3.13331 at 0.0 to -3.13331 at 1.6, peaking at ±5.08659 at 0.5 and 2.1.
        addGlideTail1Rotation(builder);
        // Adds tail_2, whose keyframes are identical to tail_1's. At any time the two segments
        // hold the same rotation, with no delay between one segment and the next along the tail.
        addGlideTail2Rotation(builder);
        // Adds tail_3, again identical to tail_1 and tail_2. A change to the tail motion must be
        // repeated in all four tail helpers, or the segments stop matching.
        addGlideTail3Rotation(builder);
        // Adds tail_4, which carries the tail curve to six decimals: for example (3.133309,
        // 0.1772, -0.271553) at 0.0, against (3.13331, 0.1772, -0.27155) in the other three tail
        // channels. Rounding makes them differ by at most 0.000005 per component.
        addGlideTail4Rotation(builder);
        // Adds fin_l. Its second component is 5.0 minus hand_l's first component at every
        // keyframe; at 0.0, 5.0 - 5.8583 = -0.8583. The fin and the left hand thus move in
        // lockstep on those two axes, and changing one curve without the other breaks that
        // pairing.
        addGlideFinLRotation(builder);
        // Adds fluke_l. Its third component swings around -2.0, from -1.418763 at 0.0 to -2.581237
        // at 1.6 and -3.358375 at 2.2, while the first two swing around 0.0. The first reaches
        // -2.716449 at 0.6 and +2.716449 at 2.2.
        addGlideFlukeLRotation(builder);
        // Adds fin_r, which keeps fin_l's first component and reverses the sign of the other two.
        // Its third component therefore centres on +3.0 (2.20101 at 0.0, 3.79899 at 1.6), where
        // fin_l's centres on -3.0.
        addGlideFinRRotation(builder);
        // Adds fluke_r, paired with fluke_l the way fin_r is paired with fin_l: the same first
        // component and opposite second and third. Its third component therefore runs between
        // about 0.64 and 3.36 around +2.0.
        addGlideFlukeRRotation(builder);
        // Adds weapon_root, the last of the 26 channels and the only one built differently: its
        // helper uses target f_232252_ and the vector factory m_253004_ instead of f_232251_ and
        // m_253186_. When adding another channel of that kind, copy that helper rather than one of
        // the others.
        addGlideWeaponRootScale(builder);

        // Runs only after all 26 helpers have added their channels, so the definition returned
        // here, and stored in GLIDE, contains every one of them. Any new helper call must be
        // placed above this line.
        return builder.m_232282_();
    }

    /**
     * Registers the body channel under the name body on the builder it is given; the channel is
     * built inline from 33 keyframes. The samples follow a half-cycle rule: the value at t + 1.6
     * is (104 − x, −y, −z) of the value at t, so the first component swings around 52.0 and the
     * other two around 0.0. For example, at 0.1 the value is (51.900505, 0.057239, −0.200317), and
     * at 1.7 it is (52.099495, −0.057239, 0.200317).
     */
    private static void addGlideBodyRotation(AnimationDefinition.Builder builder) {
        // The first component is lowest, 51.49, at 0.8 and highest, 52.51, at 2.4. The second
        // reaches ±0.373659 at 1.0 and 2.6, and the third about ±0.51 at 1.1 and 2.7. Because the
        // three axes turn at different times, the part keeps moving between keyframes. The
        // keyframe at 3.2 equals the one at 0.0, (52.0, 0.128244, −0.287968), so the end of the
        // cycle meets its start without a jump.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(52.0F, 0.128244F, -0.287968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(51.900505F, 0.057239F, -0.200317F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(51.804832F, -0.015965F, -0.104968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(51.71666F, -0.088555F, -0.005585F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(51.639378F, -0.157743F, 0.094012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(51.57595F, -0.220868F, 0.189997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(51.52882F, -0.275506F, 0.27868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(51.4998F, -0.319556F, 0.356654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(51.49F, -0.351325F, 0.420921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(51.4998F, -0.369594F, 0.469013F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(51.52882F, -0.373659F, 0.499081F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(51.57595F, -0.363365F, 0.509969F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(51.639378F, -0.339107F, 0.50126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(51.71666F, -0.301817F, 0.473288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(51.804832F, -0.252928F, 0.427127F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(51.900505F, -0.19432F, 0.364552F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(52.0F, -0.128244F, 0.287968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(52.099495F, -0.057239F, 0.200317F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(52.195168F, 0.015965F, 0.104968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(52.28334F, 0.088555F, 0.005585F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(52.360622F, 0.157743F, -0.094012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(52.42405F, 0.220868F, -0.189997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(52.47118F, 0.275506F, -0.27868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(52.5002F, 0.319556F, -0.356654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(52.51F, 0.351325F, -0.420921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(52.5002F, 0.369594F, -0.469013F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(52.47118F, 0.373659F, -0.499081F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(52.42405F, 0.363365F, -0.509969F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(52.360622F, 0.339107F, -0.50126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(52.28334F, 0.301817F, -0.473288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(52.195168F, 0.252928F, -0.427127F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(52.099495F, 0.19432F, -0.364552F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(52.0F, 0.128244F, -0.287968F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Registers the chest channel, which moves only on its first axis; the second and third
     * components are 0.0 in every keyframe. The value at t + 1.6 is the negation of the value at
     * t, for instance 0.18261 at 0.0 and −0.18261 at 1.6. The chest therefore swings evenly either
     * side of zero, once each way per 3.2 cycle.
     */
    private static void addGlideChestRotation(AnimationDefinition.Builder builder) {
        // The curve falls from 0.18261 at 0.0 to −0.016676 at 0.1, crossing zero just before 0.1,
        // and reaches its low of −1.019864 at 0.9. It then climbs to its high of 1.019864 at 2.5
        // and comes back to 0.18261 at 3.2. The peak-to-peak range is about 2.04, roughly twice
        // the body's swing on the same axis.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.18261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.016676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.215321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.405691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.580471F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.732944F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.85725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.948613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.003521F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.019864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.997014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.93585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.838721F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.709361F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.55274F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.374879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.18261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.016676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.215321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.405691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.580471F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.732944F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.85725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.948613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.003521F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.019864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.997014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.93585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.838721F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.709361F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.55274F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.374879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.18261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Private helpers that add the glide-pose rotation channels for the neck, head and hair
 * parts to a given animation builder.
 */
    private static void addGlideNeckRotation(AnimationDefinition.Builder b) {
        // Registers neck with a fixed value: every one of the 33 keyframes is (−18.0, 0.0, 0.0),
        // so interpolation at any time yields −18.0 on the first axis and 0.0 on the others. The
        // keyframes still follow the same 0.1 spacing from 0.0 to 3.2 as every other channel, so
        // the channel covers the whole cycle length given to the builder.
        b.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        )
        );
    }


    /**
     * Registers the head channel. The first component swings around −28.0 and the second around
     * 0.0, with the value at t + 1.6 equal to (−56 − x, −y, 0): at 0.0 it is (−28.071133,
     * −0.07578, 0.0) and at 1.6 it is (−27.928867, 0.07578, 0.0). The third component is 0.0
     * throughout, so the head moves on two axes only.
     */
    private static void addGlideHeadRotation(AnimationDefinition.Builder b) {
        // The first component reaches its least negative value, −27.524511, at 0.9 and its most
        // negative, −28.475489, at 2.5, a swing of about ±0.48 around −28.0. The second peaks at
        // 0.220799 at 1.0 and −0.220799 at 2.6. These turning times match the chest's low at 0.9
        // and high at 2.5, but the head moves the other way on the first axis at those moments.
        b.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(-28.071133f, -0.07578f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-27.977945f, -0.033823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-27.885607f, 0.009434f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-27.797663f, 0.052328f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-27.717495f, 0.093211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-27.648184f, 0.130513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-27.592394f, 0.162799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-27.552265f, 0.188828f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-27.529345f, 0.207601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-27.524511f, 0.218396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-27.53795f, 0.220799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-27.569145f, 0.214716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-27.616898f, 0.200381f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-27.679375f, 0.178346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-27.75417f, 0.149458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-27.838413f, 0.114825f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-27.928867f, 0.07578f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-28.022055f, 0.033823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-28.114393f, -0.009434f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-28.202337f, -0.052328f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-28.282505f, -0.093211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-28.351816f, -0.130513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-28.407606f, -0.162799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-28.447735f, -0.188828f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-28.470655f, -0.207601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-28.475489f, -0.218396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-28.46205f, -0.220799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-28.430855f, -0.214716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-28.383102f, -0.200381f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-28.320625f, -0.178346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(-28.24583f, -0.149458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-28.161587f, -0.114825f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-28.071133f, -0.07578f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        )
        );
    }


    /**
     * Registers the hair_1 channel. All three components follow the half-cycle rule value(t + 1.6)
     * = (−6 − x, −y, −z), so the first swings around −3.0 and the others around 0.0. For example,
     * (−2.481533, 0.086911, 0.093643) at 0.1 pairs with (−3.518467, −0.086911, −0.093643) at 1.7,
     * and the first components sum to −6.0.
     */
    private static void addGlideHair1Rotation(AnimationDefinition.Builder b) {
        // The first component is lowest at −4.319921 (1.1) and highest at −1.680079 (2.7). The
        // second reaches −0.836393 at 1.0 and 0.836393 at 2.6, and the third reaches 0.48 at 0.8
        // and −0.48 at 2.4. hair_2's helper repeats these numbers rounded to five decimals, so an
        // edit here must be copied there to keep the two strands together.
        b.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(-2.254672f, 0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.481533f, 0.086911f, 0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-2.728318f, -0.077756f, 0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.985544f, -0.239434f, 0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-3.243326f, -0.391911f, 0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-3.491757f, -0.529327f, 0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-3.721289f, -0.646401f, 0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-3.923103f, -0.738635f, 0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-4.089443f, -0.802483f, 0.48f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.213916f, -0.835492f, 0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.291739f, -0.836393f, 0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-4.319921f, -0.805153f, 0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-4.297379f, -0.742971f, 0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-4.22498f, -0.652237f, 0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-4.105505f, -0.536438f, 0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-3.943547f, -0.400024f, 0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-3.745328f, -0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-3.518467f, -0.086911f, -0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-3.271682f, 0.077756f, -0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-3.014456f, 0.239434f, -0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-2.756674f, 0.391911f, -0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-2.508243f, 0.529327f, -0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-2.278711f, 0.646401f, -0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-2.076897f, 0.738635f, -0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.910557f, 0.802483f, -0.48f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.786084f, 0.835492f, -0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.708261f, 0.836393f, -0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.680079f, 0.805153f, -0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.702621f, 0.742971f, -0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-1.77502f, 0.652237f, -0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(-1.894495f, 0.536438f, -0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-2.056453f, 0.400024f, -0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-2.254672f, 0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        )
        );
    }

// Private helpers that add glide-pose rotation channels for the forearm, hand and ear to an animation builder.
    private static void addGlideForearmLRotation(AnimationDefinition.Builder builder) {
        // Registers forearm_l, varying only the first axis while the second and third stay 0.0.
        // The curve centres on −12.0: each value at t + 1.6 is −24 minus the value at t, for
        // example −11.072971 at 0.0 and −12.927029 at 1.6. It bends furthest, to −13.359148, at
        // 1.2 and least, to −10.640852, at 2.8, a swing of about ±1.36. forearm_r's helper lists
        // the same numbers, so the forearms always match.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-11.072971F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-11.284918F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-11.524344F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-11.78205F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-12.048131F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.312363F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-12.564591F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.795122F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-12.995097F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.156831F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-13.274108F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-13.342422F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-13.359148F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-13.323642F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-13.23727F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-13.10335F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-12.927029F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-12.715082F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-12.475656F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-12.21795F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-11.951869F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-11.687637F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-11.435409F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-11.204878F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-11.004903F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-10.843169F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-10.725892F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-10.657578F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-10.640852F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-10.676358F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-10.76273F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-10.89665F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-11.072971F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers hand_l. Only the first component moves, around a centre of 5.0, with value(t +
     * 1.6) = 10 − value(t); 5.8583 at 0.0 pairs with 4.1417 at 1.6. The third component is −2.0 in
     * every keyframe and the second is 0.0, so those two axes keep a fixed offset through the
     * cycle.
     */
    private static void addGlideHandLRotation(AnimationDefinition.Builder builder) {
        // The first component falls from 5.8583 to a low of 3.98017 at 1.3, rises to a high of
        // 6.01983 at 2.9, and returns to 5.8583 at 3.2, a swing of about ±1.02. fin_l's second
        // component equals 5.0 minus this curve at each keyframe, so a change here should be
        // carried over to fin_l as well.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.8583F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.734292F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.582066F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.407471F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.217218F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.018616F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.8193F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.626927F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.448892F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(4.292035F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.162385F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(4.064924F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.003398F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.98017F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.996134F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(4.050676F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(4.1417F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(4.265708F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(4.417934F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(4.592529F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(4.782782F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(4.981384F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(5.1807F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(5.373073F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(5.551108F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(5.707965F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.837615F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(5.935076F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(5.996602F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(6.01983F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(6.003866F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(5.949324F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(5.8583F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers ear_r. Its first component is 0.0 everywhere, and the second and third follow
     * value(t + 1.6) = −value(t), so (−0.431483, 0.0) on those axes at 0.0 becomes (0.431483, 0.0)
     * at 1.6. The ear_l helper uses the same curve with the second and third signs reversed.
     */
    private static void addGlideEarRRotation(AnimationDefinition.Builder builder) {
        // The third component rises from 0.0 at 0.0 to 0.84 at 0.8, returns to 0.0 at 1.6, drops
        // to −0.84 at 2.4 and is back at 0.0 at 3.2, turning every quarter cycle. The second
        // component lags it by about 0.3: it crosses zero between 0.2 (−0.096386) and 0.3
        // (0.080038) and peaks at 0.896434 at 1.1.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -0.431483F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.269105F, 0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.096386F, 0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.080038F, 0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.253386F, 0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.416996F, 0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.564581F, 0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.69047F, 0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.789824F, 0.84F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.858826F, 0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.894824F, 0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.896434F, 0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.863595F, 0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.797568F, 0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.700891F, 0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.577279F, 0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.431483F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.269105F, -0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.096386F, -0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -0.080038F, -0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -0.253386F, -0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -0.416996F, -0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.564581F, -0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -0.69047F, -0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -0.789824F, -0.84F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -0.858826F, -0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -0.894824F, -0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -0.896434F, -0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -0.863595F, -0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, -0.797568F, -0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -0.700891F, -0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, -0.577279F, -0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, -0.431483F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Holds the keyframe data for the right arm, forearm and hand during the glide. Each helper adds
 * one rotation channel to the builder it is given, keyed by part name. All three channels sample a
 * 3.2-long cycle every 0.1 and use the same target and interpolation constants. If you change the
 * cycle length in one channel, change it in the others too, or the arm parts drift out of step
 * over repeated loops.
 */
    // Adds the looping rotation keyframes of the right arm to the glide animation.
    private static void addGlideArmRRotation(AnimationDefinition.Builder builder) {
        // All three components follow value(t + 1.6) = (6 − x, −6 − y, 26 − z), so they swing
        // around (3.0, −3.0, 13.0). For example, (3.437507, −2.854164, 12.805552) at 0.0 pairs
        // with (2.562493, −3.145836, 13.194448) at 1.6. The first component moves most, from
        // 1.476704 at 0.9 to 4.523296 at 2.5, while the second and third move by only about ±0.51
        // and ±0.68. The target constant shares a line with the first keyframe, but the argument
        // list matches the other channels.
        builder.m_232279_("arm_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_, new Keyframe(0F, KeyframeAnimations.m_253186_(3.437507F, -2.854164F, 12.805552F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.143076F, -2.952308F, 12.936411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.843146F, -3.052285F, 13.069713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.549245F, -3.150252F, 13.200336F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.272666F, -3.242445F, 13.323260F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.024037F, -3.325321F, 13.433761F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.812915F, -3.395695F, 13.527593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.647411F, -3.450863F, 13.601151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.533887F, -3.488704F, 13.651606F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.476704F, -3.507765F, 13.677020F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(1.478061F, -3.507313F, 13.676417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.537906F, -3.487365F, 13.649820F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.653937F, -3.448688F, 13.598250F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.821697F, -3.392768F, 13.523690F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.034739F, -3.321754F, 13.429005F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.284875F, -3.238375F, 13.317833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.562493F, -3.145836F, 13.194448F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.856924F, -3.047692F, 13.063589F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(3.156854F, -2.947715F, 12.930287F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(3.450755F, -2.849748F, 12.799664F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(3.727334F, -2.757555F, 12.676740F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(3.975963F, -2.674679F, 12.566239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(4.187085F, -2.604305F, 12.472407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(4.352589F, -2.549137F, 12.398849F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(4.466113F, -2.511296F, 12.348394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.523296F, -2.492235F, 12.322980F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(4.521939F, -2.492687F, 12.323583F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.462094F, -2.512635F, 12.350180F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(4.346063F, -2.551312F, 12.401750F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(4.178303F, -2.607232F, 12.476310F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(3.965261F, -2.678246F, 12.570995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.715125F, -2.761625F, 12.682167F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(3.437507F, -2.854164F, 12.805552F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers forearm_r with the same first-component curve as forearm_l and 0.0 on the other
     * two axes. At every sampled time the two forearms hold the same angle, for example −12.312363
     * at 0.5 on both sides.
     */
    private static void addGlideForearmRRotation(AnimationDefinition.Builder builder) {
        // The shared curve runs −11.072971 at 0.0, down to −13.359148 at 1.2, and back up past
        // −12.0 between 1.9 (−12.21795) and 2.0 (−11.951869). It then reaches −10.640852 at 2.8
        // and returns to −11.072971 at 3.2. Only the first axis changes, whereas arm_r above moves
        // on all three.
        builder.m_232279_("forearm_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(-11.072971F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-11.284918F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-11.524344F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-11.782050F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-12.048131F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.312363F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-12.564591F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.795122F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-12.995097F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.156831F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-13.274108F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-13.342422F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-13.359148F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-13.323642F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-13.237270F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-13.103350F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-12.927029F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-12.715082F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-12.475656F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-12.217950F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(-11.951869F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-11.687637F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-11.435409F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-11.204878F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-11.004903F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-10.843169F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-10.725892F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-10.657578F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-10.640852F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-10.676358F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(-10.762730F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-10.896650F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-11.072971F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers hand_r. Its first component matches hand_l's at every keyframe and its second is
     * 0.0, while its third is held at +2.0 where hand_l holds −2.0. The hands therefore move
     * identically on the first axis and differ only by that fixed, opposite offset.
     */
    private static void addGlideHandRRotation(AnimationDefinition.Builder builder) {
        // The first component centres on 5.0 with value(t + 1.6) = 10 − value(t); as a check,
        // 5.018616 at 0.5 and 4.981384 at 2.1 sum to 10.0. It is lowest, 3.98017, at 1.3 and
        // highest, 6.01983, at 2.9, the same turning points as hand_l.
        builder.m_232279_("hand_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(5.8583F, 0F, 2.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.734292F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.582066F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.407471F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.217218F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.018616F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.8193F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.626927F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.448892F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(4.292035F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(4.162385F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(4.064924F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.003398F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.980170F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.996134F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(4.050676F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(4.1417F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(4.265708F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(4.417934F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(4.592529F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(4.782782F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(4.981384F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(5.1807F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(5.373073F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(5.551108F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(5.707965F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.837615F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(5.935076F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(5.996602F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(6.019830F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(6.003866F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(5.949324F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(5.8583F, 0F, 2F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers tail_4, which carries the tail curve to six decimals; the tail_1 to tail_3 helpers
     * repeat it rounded to five. Every component changes sign over half a cycle, value(t + 1.6) =
     * −value(t), so all three swing around 0.0: (3.133309, 0.1772, −0.271553) at 0.0 becomes
     * (−3.133309, −0.1772, 0.271553) at 1.6.
     */
    private static void addGlideTail4Rotation(AnimationDefinition.Builder builder) {
        // The first component is the large one. It rises from 3.133309 to 5.086586 at 0.5, crosses
        // zero between 1.2 (0.629796) and 1.3 (−0.36965), bottoms out at −5.086586 at 2.1, and
        // crosses back between 2.8 and 2.9. The second peaks at 0.5761 at 0.6 and the third
        // reaches about ±0.44 at 0.5 and 2.1, so all three axes turn at about the same time.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(3.133309f, 0.177200f, -0.271553f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(3.858142f, 0.281128f, -0.334372f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(4.434708f, 0.374252f, -0.384341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(4.840852f, 0.452993f, -0.419540f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(5.060964f, 0.514327f, -0.438617f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(5.086586f, 0.555895f, -0.440837f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(4.916734f, 0.576100f, -0.426117f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(4.557934f, 0.574166f, -0.395021f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(4.023975f, 0.550167f, -0.348745f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(3.335377f, 0.505026f, -0.289066f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(2.518603f, 0.440477f, -0.218279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.605040f, 0.359000f, -0.139103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.629796f, 0.263727f, -0.054582f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.369650f, 0.158320f, 0.032036f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.354891f, 0.046828f, 0.117424f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.288064f, -0.066463f, 0.198299f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-3.133309f, -0.177200f, 0.271553f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-3.858142f, -0.281128f, 0.334372f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-4.434708f, -0.374252f, 0.384341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-4.840852f, -0.452993f, 0.419540f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-5.060964f, -0.514327f, 0.438617f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-5.086586f, -0.555895f, 0.440837f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-4.916734f, -0.576100f, 0.426117f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-4.557934f, -0.574166f, 0.395021f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-4.023975f, -0.550167f, 0.348745f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-3.335377f, -0.505026f, 0.289066f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-2.518603f, -0.440477f, 0.218279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.605040f, -0.359000f, 0.139103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-0.629796f, -0.263727f, 0.054582f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.369650f, -0.158320f, -0.032036f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.354891f, -0.046828f, -0.117424f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(2.288064f, 0.066463f, -0.198299f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(3.133309f, 0.177200f, -0.271553f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Registers fin_l. The first two components swing around 0.0 and the third around −3.0,
     * following value(t + 1.6) = (−x, −y, −6 − z). At 0.0 the value is (1.212042, −0.8583,
     * −2.201007), and at 1.6 it is (−1.212042, 0.8583, −3.798993).
     */
    private static void addGlideFinLRotation(AnimationDefinition.Builder builder) {
        // The third component, the largest, goes from −2.201007 at 0.0 to −4.016594 at 1.3, passes
        // −3.0 between 2.0 and 2.1, and reaches −1.983406 at 2.9. The second component is 5.0
        // minus hand_l's first at every keyframe; at 1.3, 5.0 − 3.98017 = 1.01983, which is its
        // peak.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.212042f, -0.858300f, -2.201007f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.068404f, -0.734292f, -2.340054f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.883707f, -0.582066f, -2.504464f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.665050f, -0.407471f, -2.687916f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.420836f, -0.217218f, -2.883362f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.160449f, -0.018616f, -3.083290f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.106104f, 0.180700f, -3.280017f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.368580f, 0.373073f, -3.465983f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.616891f, 0.551108f, -3.634042f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.841495f, 0.707965f, -3.777735f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.033761f, 0.837615f, -3.891540f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.186300f, 0.935076f, -3.971084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.293251f, 0.996602f, -4.013309f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.350502f, 1.019830f, -4.016594f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.355855f, 1.003866f, -3.980811f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.309102f, 0.949324f, -3.907337f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.212042f, 0.858300f, -3.798993f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.068404f, 0.734292f, -3.659946f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.883707f, 0.582066f, -3.495536f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.665050f, 0.407471f, -3.312084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.420836f, 0.217218f, -3.116638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.160449f, 0.018616f, -2.916710f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.106104f, -0.180700f, -2.719983f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.368580f, -0.373073f, -2.534017f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.616891f, -0.551108f, -2.365958f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.841495f, -0.707965f, -2.222265f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.033761f, -0.837615f, -2.108460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.186300f, -0.935076f, -2.028916f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.293251f, -0.996602f, -1.986691f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(1.350502f, -1.019830f, -1.983406f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.355855f, -1.003866f, -2.019189f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.309102f, -0.949324f, -2.092663f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.212042f, -0.858300f, -2.201007f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Registers fluke_l, which follows value(t + 1.6) = (−x, −y, −4 − z), so the first two
     * components swing around 0.0 and the third around −2.0. For example, (−0.911168, −0.210325,
     * −1.418763) at 0.0 pairs with (0.911168, 0.210325, −2.581237) at 1.6.
     */
    private static void addGlideFlukeLRotation(AnimationDefinition.Builder builder) {
        // The first component falls to −2.716449 at 0.6 and rises to 2.716449 at 2.2. At the same
        // times the third is at its extremes, −0.641625 and −3.358375, so those two axes peak
        // together. The second, limited to about ±0.41, peaks slightly earlier, at 0.5 and 2.1.
        builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.911168f, -0.210325f, -1.418763f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.393646f, -0.274489f, -1.190061f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-1.822567f, -0.328105f, -0.992484f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.181449f, -0.369112f, -0.833625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.456498f, -0.395934f, -0.719589f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.637145f, -0.407541f, -0.654759f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.716449f, -0.403486f, -0.641625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.691360f, -0.383925f, -0.680693f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-2.562845f, -0.349611f, -0.770462f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-2.335840f, -0.301861f, -0.907481f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.019071f, -0.242510f, -1.086485f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.624710f, -0.173841f, -1.300594f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.167912f, -0.098490f, -1.541582f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.666232f, -0.019355f, -1.800186f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.138949f, 0.060524f, -2.066469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.393674f, 0.138078f, -2.330197f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.911168f, 0.210325f, -2.581237f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(1.393646f, 0.274489f, -2.809939f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.822567f, 0.328105f, -3.007516f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(2.181449f, 0.369112f, -3.166375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(2.456498f, 0.395934f, -3.280411f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(2.637145f, 0.407541f, -3.345241f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(2.716449f, 0.403486f, -3.358375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(2.691360f, 0.383925f, -3.319307f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(2.562845f, 0.349611f, -3.229538f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.335840f, 0.301861f, -3.092519f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(2.019071f, 0.242510f, -2.913515f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.624710f, 0.173841f, -2.699406f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.167912f, 0.098490f, -2.458418f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.666232f, 0.019355f, -2.199814f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.138949f, -0.060524f, -1.933531f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(-0.393674f, -0.138078f, -1.669803f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(-0.911168f, -0.210325f, -1.418763f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addGlideHair2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: hair_1 scaled by 1.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.25467F, 0.24824F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.48153F, 0.08691F, 0.09364F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.72832F, -0.07776F, 0.18369F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.98554F, -0.23943F, 0.26667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.24333F, -0.39191F, 0.33941F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.49176F, -0.52933F, 0.3991F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.72129F, -0.6464F, 0.44346F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.9231F, -0.73864F, 0.47078F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.08944F, -0.80248F, 0.48F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-4.21392F, -0.83549F, 0.47078F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-4.29174F, -0.83639F, 0.44346F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-4.31992F, -0.80515F, 0.3991F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-4.29738F, -0.74297F, 0.33941F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-4.22498F, -0.65224F, 0.26667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-4.1055F, -0.53644F, 0.18369F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.94355F, -0.40002F, 0.09364F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.74533F, -0.24824F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.51847F, -0.08691F, -0.09364F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.27168F, 0.07776F, -0.18369F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.01446F, 0.23943F, -0.26667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.75667F, 0.39191F, -0.33941F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.50824F, 0.52933F, -0.3991F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.27871F, 0.6464F, -0.44346F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.0769F, 0.73864F, -0.47078F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.91056F, 0.80248F, -0.48F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.78608F, 0.83549F, -0.47078F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.70826F, 0.83639F, -0.44346F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.68008F, 0.80515F, -0.3991F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.70262F, 0.74297F, -0.33941F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.77502F, 0.65224F, -0.26667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.8945F, 0.53644F, -0.18369F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-2.05645F, 0.40002F, -0.09364F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-2.25467F, 0.24824F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers ear_l. At 0.8 ear_r holds (0.0, 0.789824, 0.84) and ear_l holds (0.0, −0.78982,
     * −0.84), so the ears tip in opposite directions at the same moments, with this side's values
     * rounded to five decimals.
     */
    private static void addGlideEarLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of ear_r (x kept, y and z negated).
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.43148F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.2691F, -0.16388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.09639F, -0.32145F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.08004F, -0.46668F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.25339F, -0.59397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.417F, -0.69843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.56458F, -0.77606F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.69047F, -0.82386F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -0.78982F, -0.84F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -0.85883F, -0.82386F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -0.89482F, -0.77606F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -0.89643F, -0.69843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -0.8636F, -0.59397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -0.79757F, -0.46668F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -0.70089F, -0.32145F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -0.57728F, -0.16388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -0.43148F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -0.2691F, 0.16388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -0.09639F, 0.32145F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.08004F, 0.46668F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.25339F, 0.59397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.417F, 0.69843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.56458F, 0.77606F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.69047F, 0.82386F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.78982F, 0.84F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.85883F, 0.82386F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.89482F, 0.77606F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.89643F, 0.69843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.8636F, 0.59397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.79757F, 0.46668F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.70089F, 0.32145F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.57728F, 0.16388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.43148F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers arm_l. Its first component equals arm_r's rounded to five decimals, for example
     * 3.43751 at 0.0 against 3.437507. Its second and third components swing around +3.0 and −13.0
     * rather than −3.0 and +13.0, following value(t + 1.6) = (6 − x, 6 − y, −26 − z). At 0.9 the
     * arm is at (1.4767, 3.50777, −13.67702), the low point of its first axis.
     */
    private static void addGlideArmLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of arm_r (x kept, y and z negated).
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.43751F, 2.85416F, -12.80555F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.14308F, 2.95231F, -12.93641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.84315F, 3.05228F, -13.06971F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.54924F, 3.15025F, -13.20034F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.27267F, 3.24245F, -13.32326F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.02404F, 3.32532F, -13.43376F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.81292F, 3.39569F, -13.52759F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.64741F, 3.45086F, -13.60115F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.53389F, 3.4887F, -13.65161F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.4767F, 3.50777F, -13.67702F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.47806F, 3.50731F, -13.67642F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.53791F, 3.48737F, -13.64982F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.65394F, 3.44869F, -13.59825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.8217F, 3.39277F, -13.52369F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.03474F, 3.32175F, -13.42901F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.28487F, 3.23838F, -13.31783F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.56249F, 3.14584F, -13.19445F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.85692F, 3.04769F, -13.06359F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(3.15685F, 2.94772F, -12.93029F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(3.45076F, 2.84975F, -12.79966F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(3.72733F, 2.75755F, -12.67674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(3.97596F, 2.67468F, -12.56624F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(4.18708F, 2.60431F, -12.47241F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(4.35259F, 2.54914F, -12.39885F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(4.46611F, 2.5113F, -12.34839F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.5233F, 2.49223F, -12.32298F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(4.52194F, 2.49269F, -12.32358F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.46209F, 2.51263F, -12.35018F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(4.34606F, 2.55131F, -12.40175F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(4.1783F, 2.60723F, -12.47631F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(3.96526F, 2.67825F, -12.57099F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.71513F, 2.76162F, -12.68217F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(3.43751F, 2.85416F, -12.80555F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers mantle_l from one sine period: every keyframe's first component is −0.98477 ·
     * sin(2π · t / 3.2), and the other two are 0.0. At t = 0.3, 2π · 0.3 / 3.2 ≈ 0.589 rad and sin
     * ≈ 0.5556; times 0.98477 that gives ≈ 0.54711, matching the −0.54711 keyframe.
     */
    private static void addGlideMantleLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 3.2 s, amplitude 0.985 on axis x (half the typical
        // peak of mantle_l in the other states).
        builder.m_232279_("mantle_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.19212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.37685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.54711F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.8188F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.90981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.96585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.98477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.96585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.90981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.8188F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.54711F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.37685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.19212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.19212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.37685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.54711F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.8188F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.90981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.96585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.98477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.96585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.90981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.8188F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.54711F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.37685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.19212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers sash_l with the same sine shape as mantle_l but a larger peak: its first component
     * is −1.42498 · sin(2π · t / 3.2), and the others are 0.0. At t = 0.5, 2π · 0.5 / 3.2 ≈ 0.982
     * rad and sin ≈ 0.8315; times 1.42498 that gives ≈ 1.18483, hence the −1.18483 keyframe. The
     * peak is about 1.45 times mantle_l's 0.98477.
     */
    private static void addGlideSashLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 3.2 s, amplitude 1.42 on axis x (half the typical
        // peak of sash_l in the other states).
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.42498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.42498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers sash_r with keyframes identical to sash_l's, so the two sashes always hold the
     * same value: 0.0 at 0.0, 1.6 and 3.2, −1.42498 at 0.8, and 1.42498 at 2.4 on the first axis.
     * Editing one sash helper without the other makes them diverge.
     */
    private static void addGlideSashRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of sash_l (x kept, y and z negated).
        builder.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.42498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.42498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.3976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.31651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.18483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.00762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.79168F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.54532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers tail_1 with tail_4's curve rounded to five decimals. tail_1, tail_2 and tail_3
     * hold identical literals and differ from tail_4 by at most 0.000005 per component, so all
     * four tail segments rotate by the same amount at the same time.
     */
    private static void addGlideTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_4 scaled by 1.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.13331F, 0.1772F, -0.27155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.85814F, 0.28113F, -0.33437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.43471F, 0.37425F, -0.38434F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.84085F, 0.45299F, -0.41954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.06096F, 0.51433F, -0.43862F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.08659F, 0.5559F, -0.44084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.91673F, 0.5761F, -0.42612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.55793F, 0.57417F, -0.39502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.02398F, 0.55017F, -0.34875F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.33538F, 0.50503F, -0.28907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.5186F, 0.44048F, -0.21828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.60504F, 0.359F, -0.1391F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.6298F, 0.26373F, -0.05458F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.36965F, 0.15832F, 0.03204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.35489F, 0.04683F, 0.11742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.28806F, -0.06646F, 0.1983F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.13331F, -0.1772F, 0.27155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.85814F, -0.28113F, 0.33437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.43471F, -0.37425F, 0.38434F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.84085F, -0.45299F, 0.41954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.06096F, -0.51433F, 0.43862F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.08659F, -0.5559F, 0.44084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.91673F, -0.5761F, 0.42612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-4.55793F, -0.57417F, 0.39502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.02398F, -0.55017F, 0.34875F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-3.33538F, -0.50503F, 0.28907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.5186F, -0.44048F, 0.21828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.60504F, -0.359F, 0.1391F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.6298F, -0.26373F, 0.05458F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.36965F, -0.15832F, -0.03204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.35489F, -0.04683F, -0.11742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(2.28806F, 0.06646F, -0.1983F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(3.13331F, 0.1772F, -0.27155F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers tail_2, whose keyframe literals are all the same as tail_1's, for example
     * (5.08659, 0.5559, −0.44084) at 0.5, where the first component peaks. Half a cycle later, at
     * 2.1, the value is (−5.08659, −0.5559, 0.44084), the exact negation.
     */
    private static void addGlideTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.13331F, 0.1772F, -0.27155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.85814F, 0.28113F, -0.33437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.43471F, 0.37425F, -0.38434F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.84085F, 0.45299F, -0.41954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.06096F, 0.51433F, -0.43862F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.08659F, 0.5559F, -0.44084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.91673F, 0.5761F, -0.42612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.55793F, 0.57417F, -0.39502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.02398F, 0.55017F, -0.34875F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.33538F, 0.50503F, -0.28907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.5186F, 0.44048F, -0.21828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.60504F, 0.359F, -0.1391F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.6298F, 0.26373F, -0.05458F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.36965F, 0.15832F, 0.03204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.35489F, 0.04683F, 0.11742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.28806F, -0.06646F, 0.1983F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.13331F, -0.1772F, 0.27155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.85814F, -0.28113F, 0.33437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.43471F, -0.37425F, 0.38434F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.84085F, -0.45299F, 0.41954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.06096F, -0.51433F, 0.43862F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.08659F, -0.5559F, 0.44084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.91673F, -0.5761F, 0.42612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-4.55793F, -0.57417F, 0.39502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.02398F, -0.55017F, 0.34875F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-3.33538F, -0.50503F, 0.28907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.5186F, -0.44048F, 0.21828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.60504F, -0.359F, 0.1391F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.6298F, -0.26373F, 0.05458F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.36965F, -0.15832F, -0.03204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.35489F, -0.04683F, -0.11742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(2.28806F, 0.06646F, -0.1983F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(3.13331F, 0.1772F, -0.27155F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers tail_3, again with literals identical to tail_1's and tail_2's. At 1.3, just after
     * the first component crosses zero, all three hold (−0.36965, 0.15832, 0.03204), while tail_4
     * holds (−0.36965, 0.15832, 0.032036).
     */
    private static void addGlideTail3Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_2 scaled by 1.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.13331F, 0.1772F, -0.27155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.85814F, 0.28113F, -0.33437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.43471F, 0.37425F, -0.38434F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.84085F, 0.45299F, -0.41954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.06096F, 0.51433F, -0.43862F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.08659F, 0.5559F, -0.44084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.91673F, 0.5761F, -0.42612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.55793F, 0.57417F, -0.39502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.02398F, 0.55017F, -0.34875F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.33538F, 0.50503F, -0.28907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.5186F, 0.44048F, -0.21828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.60504F, 0.359F, -0.1391F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.6298F, 0.26373F, -0.05458F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.36965F, 0.15832F, 0.03204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.35489F, 0.04683F, 0.11742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.28806F, -0.06646F, 0.1983F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.13331F, -0.1772F, 0.27155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.85814F, -0.28113F, 0.33437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.43471F, -0.37425F, 0.38434F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.84085F, -0.45299F, 0.41954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.06096F, -0.51433F, 0.43862F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.08659F, -0.5559F, 0.44084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.91673F, -0.5761F, 0.42612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-4.55793F, -0.57417F, 0.39502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.02398F, -0.55017F, 0.34875F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-3.33538F, -0.50503F, 0.28907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.5186F, -0.44048F, 0.21828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.60504F, -0.359F, 0.1391F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.6298F, -0.26373F, 0.05458F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.36965F, -0.15832F, -0.03204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.35489F, -0.04683F, -0.11742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(2.28806F, 0.06646F, -0.1983F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(3.13331F, 0.1772F, -0.27155F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers fin_r. Its first component equals fin_l's rounded to five decimals, and its second
     * and third have fin_l's magnitudes with the opposite sign. As a result value(t + 1.6) = (−x,
     * −y, 6 − z) and the third axis swings around +3.0. At 1.3 it reaches (−1.3505, −1.01983,
     * 4.01659), its largest third component, just as fin_l reaches −4.016594.
     */
    private static void addGlideFinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of fin_l (x kept, y and z negated).
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.21204F, 0.8583F, 2.20101F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.0684F, 0.73429F, 2.34005F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.88371F, 0.58207F, 2.50446F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.66505F, 0.40747F, 2.68792F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.42084F, 0.21722F, 2.88336F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.16045F, 0.01862F, 3.08329F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.1061F, -0.1807F, 3.28002F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.36858F, -0.37307F, 3.46598F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.61689F, -0.55111F, 3.63404F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.84149F, -0.70796F, 3.77773F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.03376F, -0.83761F, 3.89154F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.1863F, -0.93508F, 3.97108F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.29325F, -0.9966F, 4.01331F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.3505F, -1.01983F, 4.01659F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.35586F, -1.00387F, 3.98081F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.3091F, -0.94932F, 3.90734F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.21204F, -0.8583F, 3.79899F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.0684F, -0.73429F, 3.65995F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.88371F, -0.58207F, 3.49554F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.66505F, -0.40747F, 3.31208F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.42084F, -0.21722F, 3.11664F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.16045F, -0.01862F, 2.91671F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.1061F, 0.1807F, 2.71998F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.36858F, 0.37307F, 2.53402F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.61689F, 0.55111F, 2.36596F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.84149F, 0.70796F, 2.22227F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.03376F, 0.83761F, 2.10846F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.1863F, 0.93508F, 2.02892F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.29325F, 0.9966F, 1.98669F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.3505F, 1.01983F, 1.98341F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.35586F, 1.00387F, 2.01919F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.3091F, 0.94932F, 2.09266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.21204F, 0.8583F, 2.20101F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers fluke_r. Its third component centres on +2.0, following value(t + 1.6) = (−x, −y,
     * 4 − z); 1.41876 at 0.0 and 2.58124 at 1.6 sum to 4.0. At 2.2 it holds (2.71645, −0.40349,
     * 3.35838), its largest third value, while fluke_l holds −3.358375 at the same moment.
     */
    private static void addGlideFlukeRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of fluke_l (x kept, y and z negated).
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-0.91117F, 0.21033F, 1.41876F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.39365F, 0.27449F, 1.19006F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.82257F, 0.3281F, 0.99248F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.18145F, 0.36911F, 0.83362F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.4565F, 0.39593F, 0.71959F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.63714F, 0.40754F, 0.65476F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.71645F, 0.40349F, 0.64163F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.69136F, 0.38393F, 0.68069F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.56284F, 0.34961F, 0.77046F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.33584F, 0.30186F, 0.90748F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.01907F, 0.24251F, 1.08648F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.62471F, 0.17384F, 1.30059F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.16791F, 0.09849F, 1.54158F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.66623F, 0.01936F, 1.80019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.13895F, -0.06052F, 2.06647F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.39367F, -0.13808F, 2.3302F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.91117F, -0.21033F, 2.58124F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.39365F, -0.27449F, 2.80994F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.82257F, -0.3281F, 3.00752F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(2.18145F, -0.36911F, 3.16637F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.4565F, -0.39593F, 3.28041F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.63714F, -0.40754F, 3.34524F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.71645F, -0.40349F, 3.35838F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.69136F, -0.38393F, 3.31931F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.56284F, -0.34961F, 3.22954F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.33584F, -0.30186F, 3.09252F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.01907F, -0.24251F, 2.91351F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.62471F, -0.17384F, 2.69941F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.16791F, -0.09849F, 2.45842F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.66623F, -0.01936F, 2.19981F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.13895F, 0.06052F, 1.93353F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.39367F, 0.13808F, 1.6698F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.91117F, 0.21033F, 1.41876F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers weapon_root on target f_232252_, whereas the other 25 channels use f_232251_. Its
     * vectors come from m_253004_, which takes double literals, rather than from m_253186_, which
     * is given floats everywhere else. With 33 identical keyframes, the value this channel
     * supplies is the same at every moment of the 3.2 cycle.
     */
    private static void addGlideWeaponRootScale(AnimationDefinition.Builder builder) {
        // Restored channel: holds (0.0, 0.0, 0.0) as in every other state.
        builder.m_232279_("weapon_root", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_)));
    }
}
