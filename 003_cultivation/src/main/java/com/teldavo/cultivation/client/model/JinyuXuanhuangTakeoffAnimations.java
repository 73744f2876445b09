/*
 * Builds the single animation definition exposed as TAKEOFF, once, while the class initializes.
 * createTakeoff makes a local builder with m_232275_(2.4F), hands it to 29 private helpers in
 * turn, and closes it with m_232282_. Each helper adds one AnimationChannel of hard-coded
 * keyframes under one model-part name, and no name is added twice. The builder is the only state
 * the helpers share. Every channel starts at time 0, ends at 2.4 and uses f_232229_ for every
 * keyframe. Apart from root, each channel that still moves after 0.9 shows at 2.2 to 2.4 the
 * values it had at 0.9 to 1.1.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds nothing but static members: one public constant and private helpers that return void and
 * write only into the builder passed to them. The class is final and its constructor private, so
 * the constant is the only way other code reaches this data. The keyframe tables live only inside
 * the helper bodies, so changing a part's motion means editing its helper. The helpers appear in a
 * different order in the source than in createTakeoff; the call order, not the source order,
 * decides the order in which channels reach the builder.
 */
public final class JinyuXuanhuangTakeoffAnimations {
    /**
     * Set by createTakeoff while the JVM initializes this class, so the whole keyframe set is
     * built once and every read of TAKEOFF returns that same object. If any helper threw during
     * that build, the failure would surface as ExceptionInInitializerError on first use of the
     * class, and later uses would fail with NoClassDefFoundError. A fault in one helper therefore
     * takes away the entire animation, not just one part's channel.
     */
    public static final AnimationDefinition TAKEOFF = createTakeoff();

    /**
     * The constructor is empty and private. Every member is static, so there is nothing to set up,
     * and keeping it private stops other code from creating instances of a class that only holds
     * TAKEOFF.
     */
    private JinyuXuanhuangTakeoffAnimations() {
    }

    /**
     * Runs once, from the initializer of TAKEOFF. It keeps the builder in a local variable, passes
     * it through one helper per part, and builds it last, so no caller can see a half-filled
     * builder or add channels afterwards. To add a part, write a helper and add its call before
     * the return. A helper that is written but not called here contributes nothing to TAKEOFF.
     */
    private static AnimationDefinition createTakeoff() {
        // The 2.4F passed to m_232275_ equals the time of the last keyframe in every channel
        // below, and the root, body, wing and tail channels all place their final key exactly at
        // 2.4. This code never rescales keyframe times. Changing this number alone would leave
        // every channel still ending at 2.4 and out of step with it, so any new length has to be
        // carried into the keyframe times of all 29 helpers as well.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.4F);
        // Root is added first. It is the only part whose channel uses f_232250_ and m_253126_; the
        // 28 parts after it all use f_232251_ with m_253186_. It is also the only channel with no
        // repeating stretch at the end. Its y keeps growing to the last key, so its final value,
        // 31.0, lies far from its first, 0, while every other moving channel ends near values it
        // already had at 1.1.
        addTakeoffRootPosition(builder);
        // Body comes next. Neck, head, crest and mantle, added on the following lines, reuse
        // body's keyframe times and take its x values times a constant, so body is the reference
        // for this group. Body's -8.0 at 0.9 appears as 3.3723 in neck, 2.02338 in head, -4.20923
        // in crest and -3.3723 in mantle. Retiming body means retiming those four helpers too.
        addTakeoffBodyRotation(builder);
        // Neck's helper holds x only, on body's keyframe times; y and z are 0 throughout. Each x
        // is body's x times -4/9.48906, about -0.42154, so its sign is opposite to body's. Worked:
        // body's -0.62589 at 0.1 gives 0.26384, and body's -9.48906 at 1.2 gives exactly 4.0,
        // neck's largest value. Like body, neck ends with keys at 2.2, 2.3 and 2.4 (3.3723,
        // 3.66615, 3.89268) equal to those at 0.9, 1.0 and 1.1. Head and mantle are built from
        // these same numbers.
        addTakeoffNeckRotation(builder);
        // Head is added right after neck, and its data is tied to neck's, so retuning neck without
        // head breaks that tie. Head is the smaller of the two everywhere: at neck's peak of 4.0,
        // head is 2.4, and where neck is 1.26317 at 0.33333, head is 0.7579. Both keep the sign
        // opposite to body's.
        addTakeoffHeadRotation(builder);
        // Crest and mantle share body's sign, while neck and head take the opposite sign. Crest is
        // the larger of the two same-sign parts: its most negative x is -4.99271, against mantle's
        // -4.0, both at 1.2 where body reaches -9.48906.
        addTakeoffCrestRotation(builder);
        // Mantle closes the body-derived group. Its values are neck's negated, so neck x + mantle
        // x = 0 at every key, for example 1.99485 and -1.99485 at 0.7. Neither helper reads the
        // other, so that zero sum holds only while both are edited together.
        addTakeoffMantleRotation(builder);
        // The left wing chain comes next: wing_l, then forewing_l, then handwing_l. Each of the
        // three has a right-side partner added after the left leg, with the same keyframe times, x
        // of 0 throughout, and y and z of opposite sign. Any retiming or reshaping of a left wing
        // channel must be applied with flipped signs to its partner, or the two sides drift apart.
        addTakeoffWingLRotation(builder);
        // Forewing_l opens at z -172.0, the largest magnitude among the left wing channels (wing_l
        // starts at 80.0, handwing_l at 170.0). Like the others, it carries its opening value at
        // every key through 0.33333. By 0.9 all three have reached small values: wing_l -10.0,
        // forewing_l 4.11477, handwing_l 6.28793.
        addTakeoffForewingLRotation(builder);
        // Handwing_l is the outermost left segment. After 0.9 the swing sizes shrink outward:
        // about 25 for wing_l, 12 for forewing_l and 10 for handwing_l. Each segment's extreme
        // comes 0.06667 after the one inside it, with the most negative z at 1.23333 (-34.97974),
        // 1.3 (-11.99906) and 1.36667 (-9.99989).
        addTakeoffHandwingLRotation(builder);
        // The left leg follows the left wing: thigh_l, shin_l, then foot_l. All three carry x only
        // and reach their final values at 0.9 (56.0, -46.0 and 25.0), then repeat those values at
        // every key to 2.4 while the body, wings and tail keep moving. Their first turning point,
        // at 0.33333 (13.16422, -23.77469, 10.61047), falls at the same time as the lowest early
        // values of root and body.
        addTakeoffThighLRotation(builder);
        // Shin_l is the only leg channel with negative x, and early on its magnitude is the
        // largest of the three. Its -23.77469 at 0.33333 is thigh_l's 13.16422 plus foot_l's
        // 10.61047 with the sign reversed. By 0.9, thigh_l's 56.0 outgrows shin_l's -46.0 in size.
        addTakeoffShinLRotation(builder);
        // Foot_l is the last left-side channel. It reaches its final 25.0 at 0.9 like the rest of
        // the leg, so thigh + shin + foot = 56 - 46 + 25 = 35 from then on, against 0 at 0.33333.
        // Foot_r, added later, carries the same values, so the two feet match at every key.
        addTakeoffFootLRotation(builder);
        // The right side starts here, in the same order as the left: wing, forewing, handwing,
        // then thigh, shin, foot. Wing_r's opening (0.0, 5.0, -80.0) is wing_l's with y and z
        // sign-flipped, and the same holds at every key. Where wing_l reaches -34.97974 at
        // 1.23333, wing_r reaches 34.97974.
        addTakeoffWingRRotation(builder);
        // Forewing_r pairs with forewing_l. Its helper names its parameter takeoffBuilder, but the
        // builder passed in is the same local one. At 1.93333 its z is -11.9722 where forewing_l
        // has 11.9722, and its y settles at -3.0 from 0.9 where the left side settles at 3.0.
        addTakeoffForewingRRotation(builder);
        // Handwing_r pairs with handwing_l and keeps the same 0.06667 step outward along the right
        // wing. The largest positive z comes at 1.23333 for wing_r (34.97974), at 1.3 for
        // forewing_r (11.99906) and at 1.36667 for handwing_r (9.99989).
        addTakeoffHandwingRRotation(builder);
        // Thigh_r starts the right leg. Its keys equal thigh_l's, so both thighs reach 56.0 at 0.9
        // together. The legs are not offset in time the way the tail segments are, so a timing
        // change to one thigh must be copied to the other.
        addTakeoffThighRRotation(builder);
        // Shin_r equals shin_l key for key, including the extra key at 0.16667 (-12.7899) that the
        // thighs and feet lack. The two shins therefore stay in step through the early dip to
        // -23.77469 and the later drop to -46.0.
        addTakeoffShinRRotation(builder);
        // Foot_r equals foot_l key for key. It is the last limb channel; everything added after it
        // belongs to the tail.
        addTakeoffFootRRotation(builder);
        // The tail channels follow: base first, then each numbered segment before its tip.
        // tail_base, tail_1, tail_2 and tail_3 share one curve, and each tail_tip_N shares y and z
        // with tail_N while scaling x. Unlike the body, wing and leg channels, every tail channel
        // is already non-zero at time 0; the first four start at (0.39563, 0.93732, -0.39563).
        addTakeoffTailBaseRotation(builder);
        // Tail_1's numbers are tail_base's, so the two move identically at every key. Its tip,
        // added next, swings its x about five thirds as far once past 0.9.
        addTakeoffTail1Rotation(builder);
        // Tail_tip_1 shares y and z with tail_1, while its x is larger in size. At 1.4 tail_1 has
        // x -1.72267 and the tip -2.87111; at 2.1 tail_1 has 1.79752 and the tip 2.99586, each
        // five thirds of the segment's value.
        addTakeoffTailTip1Rotation(builder);
        // Tail_2 repeats tail_1's data. As a result, tail_base, tail_1, tail_2 and tail_3 all
        // start at y 0.93732, dip to 0.31982 at 0.5 and reach 1.77123 at 0.8 together, with no lag
        // between them.
        addTakeoffTail2Rotation(builder);
        // Tail_tip_2 repeats tail_tip_1's data, so the first three tips move as one. Each of these
        // tips reaches about ±3 in x after 0.9, for example -2.99882 at 1.46667.
        addTakeoffTailTip2Rotation(builder);
        // Tail_3 is the last segment on the shared curve. From here on the segments differ: tail_4
        // and tail_5 each begin with larger values and reach their extremes later.
        addTakeoffTail3Rotation(builder);
        // Tail_tip_3 holds the tip data also found in tail_tip_1 and tail_tip_2. Its y and z match
        // tail_3's, so a tip and its segment differ only in x.
        addTakeoffTailTip3Rotation(builder);
        // Tail_4 brings the first tail curve that differs from tail_base's. At time 0 its z,
        // -0.49151, is larger in size than tail_3's -0.39563, and like the rest of the tail its z
        // is 0 from 0.9 on.
        addTakeoffTail4Rotation(builder);
        // Tail_tip_4 pairs with tail_4 the same way the earlier tips pair with their segments:
        // equal y and z, x about doubled early and scaled by five thirds from 0.9. Its largest x
        // is 2.99613, at 0.9 and again at 2.2.
        addTakeoffTailTip4Rotation(builder);
        // Tail_5 is the outermost segment. Its lowest y, -1.9999 at 1.53333, comes two steps of
        // 0.06667 after tail_3's at 1.4, and its highest x, 1.77867, falls at 1.0 and 2.3.
        addTakeoffTail5Rotation(builder);
        // Tail_tip_5 is the last channel added before the builder is finished. Its x reaches
        // 2.99993 at 0.96667 and 2.26667, the largest x of any tip channel.
        addTakeoffTailTip5Rotation(builder);
        // m_232282_ runs once, after the 29 add calls, and its result becomes TAKEOFF through the
        // field initializer. The builder never leaves this method, so no channel can be added to
        // it after this point. Any change to the animation has to be made in the helpers or in the
        // call list above.
        return builder.m_232282_();
    }

    /**
     * x and z are 0 at every key, so only y changes. y is lowest at 0.33333 and rises at every key
     * after it, so unlike the other moving channels, root has no stretch after 0.9 that repeats
     * earlier values. Its largest value is its last, 31.0 at 2.4.
     */
    private static void addTakeoffRootPosition(AnimationDefinition.Builder builder) {
        // Keys sit 0.03333 apart except across 0.13333–0.2, 1.33333–1.4, 1.8–1.9 and 1.9–1.96667,
        // where the spacing widens and f_232229_ spans the longer interval. Traced: y sinks to
        // -1.69806 at 0.33333, passes zero between 0.5 (-0.58731) and 0.53333 (0.03112), reaches
        // exactly 4.0 at 0.8 and 20.9541 by 1.33333. It then gains only 0.11177 by 1.4 (21.06587)
        // before climbing faster again. The steps shrink near the end: the last one, from 2.36667
        // to 2.4, adds 0.02959 to land on 31.0.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253126_(0.0F, -0.04581F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253126_(0.0F, -0.17046F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.35467F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13333F, KeyframeAnimations.m_253126_(0.0F, -0.57924F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -1.07266F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253126_(0.0F, -1.303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253126_(0.0F, -1.49688F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -1.63495F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253126_(0.0F, -1.69806F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253126_(0.0F, -1.66442F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -1.5336F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253126_(0.0F, -1.33052F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253126_(0.0F, -1.05408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.58731F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253126_(0.0F, 0.03112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253126_(0.0F, 0.73462F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.45594F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253126_(0.0F, 2.12847F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.0F, 2.70084F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 3.207F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.0F, 3.61988F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.0F, 3.89809F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 4.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.0F, 4.17972F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.0F, 4.68883F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 5.48159F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253126_(0.0F, 6.51273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667F, KeyframeAnimations.m_253126_(0.0F, 7.73723F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 9.10894F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253126_(0.0F, 10.58281F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253126_(0.0F, 12.11391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 13.6559F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.0F, 15.16383F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253126_(0.0F, 16.59273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 17.89632F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333F, KeyframeAnimations.m_253126_(0.0F, 19.02964F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667F, KeyframeAnimations.m_253126_(0.0F, 19.94754F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 20.60406F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333F, KeyframeAnimations.m_253126_(0.0F, 20.9541F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 21.06587F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333F, KeyframeAnimations.m_253126_(0.0F, 21.17895F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667F, KeyframeAnimations.m_253126_(0.0F, 21.34295F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 21.55394F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253126_(0.0F, 21.8081F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253126_(0.0F, 22.1017F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 22.43073F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253126_(0.0F, 22.79143F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667F, KeyframeAnimations.m_253126_(0.0F, 23.18007F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 23.59259F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333F, KeyframeAnimations.m_253126_(0.0F, 24.02527F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253126_(0.0F, 24.47439F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 24.93586F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 26.35687F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253126_(0.0F, 27.29626F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 27.75197F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253126_(0.0F, 28.19328F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253126_(0.0F, 28.61649F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 29.01749F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253126_(0.0F, 29.39259F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667F, KeyframeAnimations.m_253126_(0.0F, 29.73803F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 30.04978F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333F, KeyframeAnimations.m_253126_(0.0F, 30.3241F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.26667F, KeyframeAnimations.m_253126_(0.0F, 30.55722F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 30.74517F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333F, KeyframeAnimations.m_253126_(0.0F, 30.88417F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667F, KeyframeAnimations.m_253126_(0.0F, 30.97041F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds body's channel, whose keyframe times and x values are the base that neck, head, crest
     * and mantle reuse, each scaled by a fixed factor. Only x changes; y and z are 0 throughout.
     * Before 0.9 the key spacing is irregular: 0.03333 near the start, at 0.3 to 0.33333 and at
     * 0.5 to 0.63333, and wider elsewhere. From 0.9 on, keys fall exactly on every 0.1.
     */
    private static void addTakeoffBodyRotation(AnimationDefinition.Builder builder) {
        // Traced: x dips to -2.99658 at 0.33333, eases back to -2.63194 at 0.5, then bends further
        // down to exactly -8.0 at 0.9. After that it swings between -9.48906 at 1.2 and -6.51094
        // at 1.9, which lie 1.48906 on either side of -8.0, and returns to -8.0 at 2.2. The last
        // three keys (-8.0, -8.69708, -9.23448) repeat those at 0.9, 1.0 and 1.1, so the swing
        // after 0.9 has a period of 1.3.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.08084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-0.30082F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.62589F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.89294F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-2.64155F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.8852F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-2.99658F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.86951F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.63194F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-2.64793F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-2.76567F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.02172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(-3.45367F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-4.73231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-6.66645F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-7.67737F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-8.69708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-9.23448F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.48906F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-9.40252F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-8.99468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-8.35897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-7.64103F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-7.00532F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-6.59748F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-6.51094F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-6.76552F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-7.30292F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-8.69708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-9.23448F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds forewing_l's channel as one long array literal on a single line; handwing_l's helper is
     * the only other one written this way. The explicit new Keyframe[] and the bare argument list
     * used elsewhere hand AnimationChannel the same thing. x is 0 throughout. y and z carry their
     * opening values at every key through 0.33333 (the keys at 0.1, 0.2, 0.3 and 0.33333 repeat
     * time 0), the same point where body and legs reach their first turn.
     */
    private static void addTakeoffForewingLRotation(AnimationDefinition.Builder builder) {
        // Traced: y climbs from -5.0, crosses zero between 0.66667 (-0.09779) and 0.7 (0.59579),
        // and reaches 3.0 at 0.9, where it stays. z climbs from -172.0 to 4.11477 at 0.9, passing
        // 0.2007 at 0.83333, then swings about zero: -11.99906 at 1.3, 11.9722 at 1.93333, and
        // 4.11477 again at 2.2. The keys at 2.3, 2.36667 and 2.4 copy those at 1.0, 1.06667 and
        // 1.1 (-1.59513, -5.2795, -6.93961). forewing_r holds the same times with y and z negated,
        // so an edit here needs the sign-flipped edit there.
        builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -5.0f, -172.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, -5.0f, -172.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, -5.0f, -172.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -5.0f, -172.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, -5.0f, -172.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, -4.9784f, -171.52869f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -4.81367f, -167.89162f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, -4.50473f, -160.97215f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, -4.07277f, -151.17159f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, -3.53944f, -138.94016f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0.0f, -2.92599f, -124.75886f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, -2.25357f, -109.14184f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -1.54395f, -92.64643f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, -0.81831f, -75.83566f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, -0.09779f, -59.2811f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.59579f, -43.5664f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 1.24131f, -29.24557f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 1.81754f, -16.84876f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 2.30278f, -6.88229f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 2.67585f, 0.2007f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 2.91542f, 3.98912f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 4.11477f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -1.59513f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -5.2795f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -6.93961f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -8.42001f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -9.68273f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -10.6943f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -11.42896f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -11.86775f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -11.99906f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -11.81967f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -11.33402f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -10.55498f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -9.50264f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -8.2038f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -6.69289f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -5.00866f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -1.29753f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 4.39508f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 6.12918f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 7.70501f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 9.08083f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 10.2215f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 11.09772f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 11.68626f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 11.9722f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 11.94808f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 11.61452f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 10.98022f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 10.06127f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 8.88203f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 7.4728f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 5.86955f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 3.0f, 4.11477f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -1.59513f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -5.2795f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -6.93961f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds handwing_l's channel, also written on one line. Its opening z of 170.0 has the opposite
     * sign to forewing_l's -172.0 on the same side, and its opening y of 10.0 is opposite in sign
     * to forewing_l's -5.0. Both segments move to small values between 0.33333 and 0.9 and then
     * swing about zero, handwing_l within about ±10 and forewing_l within about ±12.
     */
    private static void addTakeoffHandwingLRotation(AnimationDefinition.Builder builder) {
        // Traced: y falls from 10.0 to 5.0 at 0.9 and stays 5.0. z falls from 170.0 through
        // 100.22108 at 0.6 to 6.28793 at 0.9. The spacing skips 0.63333, so the stretch from 0.6
        // to 0.66667 (100.22108 to 71.78469) has no key in between. After 0.9, z swings about zero
        // within about ±10: -9.99989 at 1.36667 and 9.97125 at 2.0. The keys at 2.2, 2.23333, 2.3
        // and 2.4 repeat those at 0.9, 0.93333, 1.0 and 1.1.
        builder.m_232279_("handwing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 10.0f, 170.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 10.0f, 170.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 10.0f, 170.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 10.0f, 170.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 10.0f, 170.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 9.9865f, 169.53783f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 9.88355f, 166.05104f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 9.69045f, 159.60211f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 9.42048f, 150.71254f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 9.08715f, 139.88345f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0.0f, 8.70374f, 127.57632f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 8.28348f, 114.21873f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 7.83997f, 100.22108f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 6.93612f, 71.78469f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 6.50263f, 58.06404f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 6.09918f, 45.14556f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 5.73904f, 33.39185f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 5.43576f, 23.19701f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 5.2026f, 14.97356f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 5.05286f, 9.17215f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 6.28793f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 4.95933f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 1.95413f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -2.82735f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -4.32925f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -5.71945f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -6.96111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -8.02251f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -8.87641f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -9.50016f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -9.87792f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -9.99989f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -9.86284f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -9.47041f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -8.83252f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -7.96607f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -6.89334f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -5.64172f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -4.24436f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -2.7371f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 0.44968f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 3.59016f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 5.0407f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 6.36071f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 7.51634f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 8.47696f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 9.21808f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 9.72061f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 9.97125f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 9.96369f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 9.69801f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 9.18125f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 8.42674f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 7.45371f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 6.28793f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.23333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 4.95933f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 5.0f, 1.95413f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -2.82735f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds thigh_l's channel, x only. Thigh_l, shin_l and foot_l are tuned together: at every time
     * the three share from 0 to 0.33333, thigh x + shin x + foot x is zero to within 0.00001, for
     * instance 8.92641 - 16.10223 + 7.17582 = 0 at 0.2. After 0.33333 the sum drifts away from
     * zero, and at 0.9 it is 56 - 46 + 25 = 35. Editing one of the three early values without the
     * others breaks that zero sum.
     */
    private static void addTakeoffThighLRotation(AnimationDefinition.Builder builder) {
        // Traced: x rises to 13.16422 at 0.33333, slips to 13.06432 at 0.36667, then gains speed
        // up to about 0.66667 (34.31544) and slows into exactly 56.0 at 0.9. Every key from 0.9 to
        // 2.4, one per 0.1, carries 56.0, so after 0.9 this channel supplies a single value. Early
        // on the spacing jumps from 0.1 straight to 0.2, with no key at 0.13333 or 0.16667.
        builder.m_232279_("thigh_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.44903F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(1.63005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.27979F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(8.92641F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(10.5454F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(11.85338F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(12.75776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(13.16422F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(13.06432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(13.11859F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(13.5363F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(14.43184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(15.92228F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(18.11255F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(21.07874F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(24.84201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(29.3388F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(34.31544F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(39.17055F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(43.68914F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(47.72278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(51.11946F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(53.73092F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(55.40797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds shin_l's channel, x only, with the opposite sign to thigh_l and foot_l: every non-zero
     * x here is negative. Its times differ from thigh_l's. Shin_l has a key at 0.16667 but none at
     * 0.43333 or 0.66667, so the three leg channels share only some of their keyframe times, and
     * the zero sum holds only at those shared times.
     */
    private static void addTakeoffShinLRotation(AnimationDefinition.Builder builder) {
        // Traced: x falls to -23.77469 at 0.33333, recovers to -18.40104 at 0.53333, then drops
        // again to exactly -46.0 at 0.9. Every key from 0.9 to 2.4, one per 0.1, carries -46.0.
        // The gap from 0.63333 to 0.7 covers the steepest part of that drop, from -24.16515 to
        // -32.17581, so f_232229_ alone shapes that stretch.
        builder.m_232279_("shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.80761F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-2.93311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.90527F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-12.7899F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-16.10223F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-19.03171F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-21.39999F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-23.03823F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-23.77469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-23.4441F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-22.40219F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-19.65691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-18.67117F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-18.40104F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-19.12904F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-21.04108F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(-24.16515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-32.17581F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(-35.88751F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-39.20085F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-41.99098F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-44.13612F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-45.51369F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Keyframe data for one takeoff animation, split into one helper per part. Each helper adds a
 * single channel to a builder the caller passes in, so the caller owns that builder; the helpers
 * set neither the animation's length nor whether it loops. All keyframes in both channels use the
 * same interpolation constant, and every channel runs from 0 to 2.4.
 */
    // Adds the left foot's rotation channel for the takeoff animation.
    private static void addTakeoffFootLRotation(AnimationDefinition.Builder builder) {
        // Traced: x rises to 10.61047 at 0.33333, drops back to 9.13882 at 0.5, then climbs to
        // exactly 25.0 at 0.9, and every key from 0.9 to 2.4 carries 25.0. Like shin_l, it has no
        // key at 0.43333 or 0.66667; unlike shin_l, it has none at 0.16667 either. Its times are
        // written with five decimals (0.10000f and so on), which parse to the same floats as the
        // shorter forms used by foot_r, so the two channels match key for key.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.35858f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(1.30305f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000f, KeyframeAnimations.m_253186_(2.62548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000f, KeyframeAnimations.m_253186_(7.17582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(8.48630f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(9.54661f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000f, KeyframeAnimations.m_253186_(10.28047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(10.61047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(10.47430f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000f, KeyframeAnimations.m_253186_(10.09878f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(9.28169f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000f, KeyframeAnimations.m_253186_(9.13882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(9.36228f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(10.06594f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000f, KeyframeAnimations.m_253186_(11.31928f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(13.12124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000f, KeyframeAnimations.m_253186_(17.48685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(19.50408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(21.30481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000f, KeyframeAnimations.m_253186_(22.82119f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(23.98702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(24.73570f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds the right wing's rotation channel for the takeoff animation.
    private static void addTakeoffWingRRotation(AnimationDefinition.Builder builder) {
        // x is 0 throughout. y eases from 5.0 to 4.0 by 0.9 and stays 4.0. z carries -80.0 through
        // 0.33333, climbs to exactly 10.0 at 0.9, then swings about 10.0 by 24.97974 each way:
        // 34.97974 at 1.23333, -14.97974 at 1.86667, and 10.0 again at 2.2. The keys from 2.2 to
        // 2.4 repeat those from 0.9 to 1.1, ending on 30.5746. Past 0.33333 the spacing is 0.03333
        // except across 0.73333–0.8 and 1.5–1.6. wing_l is derived from these numbers, so edits
        // here need their sign-flipped twin there.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 4.99730f, -79.79306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000f, KeyframeAnimations.m_253186_(0.0f, 4.97671f, -78.28995f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 4.93809f, -75.62703f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 4.88410f, -72.07810f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000f, KeyframeAnimations.m_253186_(0.0f, 4.81743f, -67.83638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0.0f, 4.74075f, -63.01767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 4.65670f, -57.67829f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000f, KeyframeAnimations.m_253186_(0.0f, 4.56799f, -51.84086f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 4.47729f, -45.50789f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 4.38722f, -38.69040f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000f, KeyframeAnimations.m_253186_(0.0f, 4.30053f, -31.43873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 4.21984f, -23.85192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000f, KeyframeAnimations.m_253186_(0.0f, 4.08715f, -8.44926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 4.04052f, -1.24302f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 4.01057f, 5.08103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 10.00000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 30.57460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 32.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 33.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 31.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 29.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 26.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 23.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 19.79879f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 15.98289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 4.01711f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 0.20121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -3.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -6.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -9.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -11.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -13.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -12.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -10.57460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -8.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -5.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -1.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 2.08292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 5.99012f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 10.00000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.26667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 30.57460f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds forewing_r's channel. Its parameter is named takeoffBuilder instead of builder, which
     * changes nothing for the caller. The data is forewing_l's at identical times with y and z
     * negated at every key: 172.0 at time 0 against -172.0, and 11.99906 at 1.3 against -11.99906.
     * This keeps the right and left forewings sign-mirrored throughout.
     */
    private static void addTakeoffForewingRRotation(AnimationDefinition.Builder takeoffBuilder) {
        // Traced: y falls from 5.0, crosses zero between 0.66667 (0.09779) and 0.7 (-0.59579), and
        // reaches -3.0 at 0.9, where it stays. z falls from 172.0 to -4.11477 at 0.9, then swings:
        // 11.99906 at 1.3, -11.9722 at 1.93333, and -4.11477 again at 2.2. The keys at 2.3,
        // 2.36667 and 2.4 repeat those at 1.0, 1.06667 and 1.1. Literals such as 5.27950f here and
        // 5.2795f on the left side are the same float.
        takeoffBuilder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0f, 4.9784f, 171.52869f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 4.81367f, 167.89162f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0f, 4.50473f, 160.97215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0f, 4.07277f, 151.17159f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 3.53944f, 138.94016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0f, 2.92599f, 124.75886f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0f, 2.25357f, 109.14184f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 1.54395f, 92.64643f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0f, 0.81831f, 75.83566f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0f, 0.09779f, 59.2811f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, -0.59579f, 43.5664f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0f, -1.24131f, 29.24557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0f, -1.81754f, 16.84876f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, -2.30278f, 6.88229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0f, -2.67585f, -0.2007f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0f, -2.91542f, -3.98912f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, -3f, -4.11477f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1f, KeyframeAnimations.m_253186_(0f, -3f, 1.59513f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0f, -3f, 5.27950f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, -3f, 6.93961f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0f, -3f, 8.42001f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0f, -3f, 9.68273f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, -3f, 10.69430f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0f, -3f, 11.42896f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0f, -3f, 11.86775f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, -3f, 11.99906f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0f, -3f, 11.81967f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0f, -3f, 11.33402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, -3f, 10.55498f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0f, -3f, 9.50264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0f, -3f, 8.20380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, -3f, 6.69289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0f, -3f, 5.00866f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, -3f, 1.29753f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, -3f, -4.39508f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0f, -3f, -6.12918f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0f, -3f, -7.70501f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -3f, -9.08083f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0f, -3f, -10.22150f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0f, -3f, -11.09772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -3f, -11.68626f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0f, -3f, -11.97220f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0f, -3f, -11.94808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2f, KeyframeAnimations.m_253186_(0f, -3f, -11.61452f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0f, -3f, -10.98022f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0f, -3f, -10.06127f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, -3f, -8.88203f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0f, -3f, -7.47280f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0f, -3f, -5.86955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, -3f, -4.11477f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, -3f, 1.59513f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0f, -3f, 5.27950f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -3f, 6.93961f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds handwing_r's channel, with the parameter named takeoffBuilder as in forewing_r's
     * helper. Its data is handwing_l's at identical times with y and z negated, including the same
     * gap that skips 0.63333. Forewing_r starts at z 172.0 and this channel at -170.0, so the
     * right side repeats the left side's opposite-sign start between its two outer segments.
     */
    private static void addTakeoffHandwingRRotation(AnimationDefinition.Builder takeoffBuilder) {
        // Traced: y rises from -10.0 to -5.0 at 0.9 and stays -5.0. z rises from -170.0 through
        // -100.22108 at 0.6 to -6.28793 at 0.9, then swings within about ±10: 9.99989 at 1.36667,
        // -9.97125 at 2.0, -6.28793 at 2.2, and 2.82735 at 2.4, matching the key at 1.1. Past
        // 0.33333, keys sit 0.03333 apart except across 0.6–0.66667, 0.93333–1.1, 1.63333–1.76667
        // and 2.23333–2.4, where the spacing widens.
        takeoffBuilder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0f, -9.98650f, -169.53783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, -9.88355f, -166.05104f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0f, -9.69045f, -159.60211f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0f, -9.42048f, -150.71254f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, -9.08715f, -139.88345f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0f, -8.70374f, -127.57632f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0f, -8.28348f, -114.21873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, -7.83997f, -100.22108f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0f, -6.93612f, -71.78469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, -6.50263f, -58.06404f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0f, -6.09918f, -45.14556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0f, -5.73904f, -33.39185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, -5.43576f, -23.19701f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0f, -5.20260f, -14.97356f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0f, -5.05286f, -9.17215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, -5f, -6.28793f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0f, -5f, -4.95933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1f, KeyframeAnimations.m_253186_(0f, -5f, -1.95413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, -5f, 2.82735f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0f, -5f, 4.32925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0f, -5f, 5.71945f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, -5f, 6.96111f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0f, -5f, 8.02251f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0f, -5f, 8.87641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, -5f, 9.50016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0f, -5f, 9.87792f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0f, -5f, 9.99989f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, -5f, 9.86284f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0f, -5f, 9.47041f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0f, -5f, 8.83252f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, -5f, 7.96607f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0f, -5f, 6.89334f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0f, -5f, 5.64172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, -5f, 4.24436f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0f, -5f, 2.73710f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, -5f, -0.44968f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0f, -5f, -3.59016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -5f, -5.04070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0f, -5f, -6.36071f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0f, -5f, -7.51634f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -5f, -8.47696f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0f, -5f, -9.21808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0f, -5f, -9.72061f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2f, KeyframeAnimations.m_253186_(0f, -5f, -9.97125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0f, -5f, -9.96369f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0f, -5f, -9.69801f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, -5f, -9.18125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0f, -5f, -8.42674f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0f, -5f, -7.45371f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, -5f, -6.28793f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333f, KeyframeAnimations.m_253186_(0f, -5f, -4.95933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, -5f, -1.95413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -5f, 2.82735f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

// Private helpers that each add one takeoff rotation channel, with its keyframes,
// to a given animation builder for the tail segments of the model.
    private static void addTakeoffTail3Rotation(AnimationDefinition.Builder builder) {
        // x, y and z all move here, unlike in the body and leg channels. For the keys at 0 to 0.3,
        // z is exactly x negated (0.39563 and -0.39563 at time 0), and from 0.9 on z is 0. y sinks
        // from 0.93732 to 0.31982 at 0.5, rises to 1.77123 at 0.8, then swings to -1.99706 at 1.4
        // and 1.9993 at 2.06667. x reaches -1.78408 at 1.43333 and 1.79752 at 2.1. The keys at
        // 2.2, 2.3 and 2.4 repeat those at 0.9, 1.0 and 1.1. tail_base, tail_1 and tail_2 carry
        // these exact numbers.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.03675F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.00962F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0539F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.33233F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.01577F, 1.31190F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.76667F, KeyframeAnimations.m_253186_(1.45779F, 1.67400F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.61413F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.71279F, 1.72343F, 0.00380F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.43333F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.76790F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.06667F, KeyframeAnimations.m_253186_(1.75909F, 1.99930F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Adds tail_tip_3's channel. At every time it shares with tail_3, its y and z equal tail_3's;
     * only x differs. x is twice tail_3's x for the keys at 0 to 0.3 (0.79126 against 0.39563) and
     * five thirds of it from 0.9 on (2.7259 against 1.63554 at 0.9). Between 0.4 and 0.9 neither
     * factor holds. tail_tip_1 and tail_tip_2 carry this same data, so a change here must be
     * copied there to keep the tips alike.
     */
    private static void addTakeoffTailTip3Rotation(AnimationDefinition.Builder builder) {
        // This channel has more keys than tail_3: extra ones at 0.46667, 0.83333, 0.93333,
        // 1.36667, 1.46667, 1.53333, 1.96667, 2.13333 and 2.23333, but none at 1.43333. Traced: x
        // swings from -2.99882 at 1.46667 to 2.99586 at 2.1, about ±3 against tail_3's ±1.8. The
        // keys at 2.2, 2.23333, 2.3 and 2.4 repeat those at 0.9, 0.93333, 1.0 and 1.1.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64039F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.47375F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.29544F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.07913F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-0.04605F, 0.30925F, 0.00692F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.02672F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.07242F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.52882F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.67068F, 1.31190F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.76667F, KeyframeAnimations.m_253186_(2.41589F, 1.67400F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.68130F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333F, KeyframeAnimations.m_253186_(2.83448F, 1.79086F, 0.01351F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.85339F, 1.72343F, 0.00380F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.72590F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.93333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.36667F, KeyframeAnimations.m_253186_(-2.69442F, -1.95383F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.99882F, -1.92858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.94650F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-2.81789F, -1.66163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.96667F, KeyframeAnimations.m_253186_(2.30043F, 1.79481F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.93181F, 1.99930F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.13333F, KeyframeAnimations.m_253186_(2.98234F, 1.87973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.72590F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.23333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Adds tail_4's channel, which follows tail_3's pattern but starts larger, at (0.49151,
     * 1.07565, -0.49151) against (0.39563, 0.93732, -0.39563), and trails it in time. The lowest y
     * is -1.99706 at 1.4 for tail_3, -1.99898 at 1.46667 here, and -1.9999 at 1.53333 for tail_5,
     * so each segment further out trails the previous one by 0.06667.
     */
    private static void addTakeoffTail4Rotation(AnimationDefinition.Builder builder) {
        // As in tail_3, z equals -x for the keys at 0 to 0.3 and is 0 from 0.9 on. Traced: x tops
        // out at exactly 1.79768 at 0.9 and again at 2.2, with its low of -1.76731 at 1.5. y
        // reaches 1.93549 at 0.86667, -1.99898 at 1.46667 and 1.99764 at 2.13333. The keys at 2.2,
        // 2.3 and 2.4 repeat those at 0.9, 1.0 and 1.1.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.49151F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.43163F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.36112F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.28172F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.16090F, 0.69651F, -0.19083F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.01558F, 0.49173F, -0.08520F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.03402F, 0.54991F, -0.02751F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.13878F, 0.66122F, -0.00597F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.74183F, 1.24300F, 0.02508F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.47652F, 1.82404F, 0.01529F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.76767F, 1.93549F, 0.00248F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.12596F, -0.49474F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.72292F, -1.33863F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.40619F, -1.87586F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-1.68966F, -1.99898F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.76731F, -1.98335F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.72357F, -1.63648F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.28498F, -0.91471F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.55201F, 0.01661F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.30741F, 0.94412F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.09641F, 1.65535F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.63424F, 1.98735F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.13333F, KeyframeAnimations.m_253186_(1.73410F, 1.99764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

// Helpers that add the takeoff rotation channels for the tail and tail-tip parts to an animation builder.
    /**
     * 起飞尾巴 4.1。
     */
    private static void addTakeoffTailTip4Rotation(AnimationDefinition.Builder b) {
        // As with tail_tip_3, y and z equal tail_4's at shared times. x is about twice tail_4's
        // for the keys at 0 to 0.3 (0.98303 against 0.49151) and five thirds of it from 0.9 on
        // (2.99613 against 1.79768). The list ends with a comma after the last keyframe, which
        // Java allows in an array initializer without adding an element. The keys at 2.2, 2.23333,
        // 2.3, 2.33333 and 2.4 repeat those at 0.9, 0.93333, 1.0, 1.03333 and 1.1.
        b.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.98303F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.86327F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.72224F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.56344F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.33178F, 0.69651F, -0.19083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.00243F, 0.49173F, -0.08520F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.06587F, 0.54991F, -0.02751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.23328F, 0.66122F, -0.00597F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.49223F, 0.82242F, 0.00997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(1.22802F, 1.24300F, 0.02508F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(2.45578F, 1.82404F, 0.01529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(2.75643F, 1.91897F, 0.00831F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.94529F, 1.93549F, 0.00248F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.20993F, -0.49474F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-1.20487F, -1.33863F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-2.34364F, -1.87586F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.81610F, -1.99898F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-2.94552F, -1.98335F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-2.99867F, -1.91636F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-2.87261F, -1.63648F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, KeyframeAnimations.m_253186_(-2.69669F, -1.43087F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-2.14163F, -0.91471F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.92002F, 0.01661F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(0.51236F, 0.94412F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(1.82736F, 1.65535F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.48677F, 1.92560F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(2.72373F, 1.98735F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(2.98177F, 1.95618F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
        }));
    }

    /**
     * 起飞尾巴 5。
     */
    private static void addTakeoffTail5Rotation(AnimationDefinition.Builder b) {
        // Third distinct tail segment. It starts at (0.55922, 1.09083, -0.55922), again with z
        // equal to -x up to 0.3 and z of 0 from 0.9 on. y peaks at 1.99499 at 0.9 and 2.2 and
        // bottoms at -1.9999 at 1.53333; x reaches 1.77867 at 1.0 and 2.3 and -1.79311 at 1.6.
        // Early on, x dips below zero to -0.103 at 0.56667, where y sits at its early low of
        // 0.5441. The keys at 2.2, 2.3 and 2.4 repeat those at 0.9, 1.0 and 1.1, and the array
        // again ends with a trailing comma that adds no element.
        b.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.51833F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.46467F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.39957F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.27838F, 0.91072F, -0.31707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.01204F, 0.60743F, -0.19757F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-0.10300F, 0.54410F, -0.12015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.07407F, 0.59387F, -0.08680F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.01387F, 0.70144F, -0.05834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.35991F, 1.06092F, -0.01808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.12696F, 1.71366F, 0.00296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.57014F, 1.97466F, 0.00102F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.78299F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.05991F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.88908F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.51458F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-1.65098F, -1.99990F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-1.79311F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-1.66085F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.14812F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.37236F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.48870F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(1.23780F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(1.58795F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
        }));
    }

    /**
     * 起飞尾巴 5.1。
     */
    private static void addTakeoffTailTip5Rotation(AnimationDefinition.Builder b) {
        // y and z equal tail_5's at shared times. x is about twice tail_5's for the keys at 0 to
        // 0.3 (1.11845 against 0.55922) and five thirds of it from 0.9 on (2.8389 against
        // 1.70334). Extra keys at 0.96667, 1.03333, 1.13333, 1.46667, 1.56667, 1.63333 and 1.73333
        // fall near x's extremes, 2.99993 at 0.96667 and -2.99189 at 1.63333, but there is no key
        // at 1.53333, where tail_5 has one. The keys from 2.2 to 2.4 repeat those from 0.9 to 1.1,
        // including 2.26667 and 2.33333.
        b.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(1.03665F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.92934F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.79914F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.56966F, 0.91072F, -0.31707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.04579F, 0.60743F, -0.19757F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-0.13161F, 0.54410F, -0.12015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.09451F, 0.59387F, -0.08680F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.04257F, 0.70144F, -0.05834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.60588F, 1.06092F, -0.01808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.87729F, 1.71366F, 0.00296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.61656F, 1.97466F, 0.00102F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(2.09328F, 0.72745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(1.30499F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.09984F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.48181F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.23161F, -1.89081F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-2.52430F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667F, KeyframeAnimations.m_253186_(-2.90775F, -1.97713F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-2.98851F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, KeyframeAnimations.m_253186_(-2.99189F, -1.77991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-2.76809F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(-2.54674F, -1.15216F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.91353F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.62061F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.81449F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(2.06300F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(2.64658F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
        }));

    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addTakeoffNeckRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 4 on axis x
        // (half the typical peak of neck in the other states).
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.03408F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.12681F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.26384F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.79795F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(1.11351F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.21622F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(1.26317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.20961F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.10946F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(1.1162F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(1.16584F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.27377F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(1.45585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.99485F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.81016F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(3.2363F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.3723F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(3.66615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(3.89268F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.96352F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.7916F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(3.52362F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.22099F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.95301F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(2.78109F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(2.74461F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.85192F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(3.07846F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(3.3723F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(3.66615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(3.89268F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds head's channel, x only, on body's keyframe times. Neck is body scaled by -4/9.48906, so
     * head is body scaled by -2.4/9.48906. At 1.2, body's -9.48906 gives 2.4, head's largest x; at
     * 1.9, body's -6.51094 gives 1.64677. The sign is opposite to body's at every non-zero key, so
     * head's x rises wherever body's falls.
     */
    private static void addTakeoffHeadRotation(AnimationDefinition.Builder builder) {
        // Restored channel: neck scaled by 0.6.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.02045F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.07608F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1583F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.47877F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.66811F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.72973F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.7579F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.72576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.66568F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.66972F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.6995F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.76426F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.87351F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.19691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.6861F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.94178F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.02338F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.19969F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.33561F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.37811F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.27496F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.11417F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.93259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.77181F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.66865F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.64677F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.71115F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.84708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.02338F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.19969F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.33561F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds crest's channel, x only, on body's keyframe times and with body's sign: each x is
     * body's x times 4.99271/9.48906, about 0.52615. Worked: body's -8.0 at 0.9 gives -4.20923,
     * and its -2.99658 at 0.33333 gives -1.57666. The extreme, -4.99271, sits at 1.2, the same
     * time as body's. Changing body's numbers leaves this channel as it is, so the ratio holds
     * only while both are edited together.
     */
    private static void addTakeoffCrestRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 4.99 on axis x
        // (half the typical peak of crest in the other states).
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.04253F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-0.15828F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.32931F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.99598F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-1.38986F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.51806F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-1.57666F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.50981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.38481F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-1.39322F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-1.45517F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.58989F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(-1.81716F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.48993F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.50758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-4.03948F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-4.20923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-4.57601F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-4.85876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-4.99271F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-4.94718F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-4.73259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-4.39811F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-4.02036F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.68588F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.47129F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.42576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.55971F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.84246F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.20923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-4.57601F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.85876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds mantle's channel, x only, on body's keyframe times. Every x is neck's x with the sign
     * flipped (neck's 3.3723 at 0.9 becomes -3.3723 here), which makes it body's x times
     * 4/9.48906; body's -9.48906 at 1.2 gives -4.0. Mantle therefore has body's sign at a smaller
     * size, while neck and head have the opposite sign.
     */
    private static void addTakeoffMantleRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 4 on axis x
        // (half the typical peak of mantle in the other states).
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.03408F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-0.12681F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.26384F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.79795F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-1.11351F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.21622F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-1.26317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.20961F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.10946F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-1.1162F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-1.16584F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.27377F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(-1.45585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.99485F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.81016F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-3.2363F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-3.3723F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-3.66615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-3.89268F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-3.96352F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.7916F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.52362F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.22099F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.95301F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.78109F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.74461F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.85192F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.07846F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.3723F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-3.66615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.89268F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds wing_l's channel, paired with wing_r at identical times. Worked: wing_r's z of 34.97974
     * at 1.23333 appears here as -34.97974, this channel's most negative value, and wing_r's final
     * 30.5746 appears as -30.5746. The swing after 0.9 runs about -10.0 (reached at 0.9 and 2.2)
     * by 24.97974 each way. Both wing helpers keep the gaps 0.73333–0.8 and 1.5–1.6, so their
     * keyframe times stay aligned across sides.
     */
    private static void addTakeoffWingLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of wing_r (x kept, y and z negated).
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, -4.9973F, 79.79306F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -4.97671F, 78.28995F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, -4.93809F, 75.62703F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, -4.8841F, 72.0781F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -4.81743F, 67.83638F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, -4.74075F, 63.01767F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, -4.6567F, 57.67829F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -4.56799F, 51.84086F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, -4.47729F, 45.50789F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, -4.38722F, 38.6904F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -4.30053F, 31.43873F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, -4.21984F, 23.85192F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -4.08715F, 8.44926F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, -4.04052F, 1.24302F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.0F, -4.01057F, -5.08103F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -14.00988F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -17.91708F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -21.61808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -25.01823F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -28.03034F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -30.5746F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -32.58609F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.01306F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.81772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.97974F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -34.49469F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -33.37541F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -31.65084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -29.36487F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -26.57807F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -23.36199F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -19.79879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -15.98289F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -4.01711F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -0.20121F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 3.36199F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 6.57807F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 9.36487F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 11.65084F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 13.37541F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.49469F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.97974F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.81772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 14.01306F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 12.58609F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 10.5746F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 8.03034F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 5.01823F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -4.0F, 1.61808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -2.08292F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -5.99012F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -10.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -14.00988F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.26667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -17.91708F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -21.61808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -25.01823F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -28.03034F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -30.5746F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds thigh_r's channel. Every y and z in thigh_l is 0, so negating them changes nothing and
     * each key here equals thigh_l's: x rises to 13.16422 at 0.33333 and reaches 56.0 at 0.9, the
     * value at every key through 2.4. The two thighs therefore move in step, and any edit to one
     * must be repeated in the other to keep them that way.
     */
    private static void addTakeoffThighRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of thigh_l (x kept, y and z negated).
        builder.m_232279_("thigh_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.44903F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(1.63005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.27979F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(8.92641F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253186_(10.5454F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(11.85338F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(12.75776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(13.16422F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(13.06432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(13.11859F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(13.5363F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(14.43184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(15.92228F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(18.11255F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(21.07874F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(24.84201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(29.3388F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(34.31544F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(39.17055F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(43.68914F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(47.72278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(51.11946F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(53.73092F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(55.40797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds shin_r's channel, equal key for key to shin_l because all of shin_l's y and z are 0. x
     * falls to -23.77469 at 0.33333, recovers to -18.40104 at 0.53333 and reaches -46.0 at 0.9,
     * the value at every key through 2.4. It also keeps shin_l's key at 0.16667 and its gaps at
     * 0.43333 and 0.66667, so the right leg's thigh + shin + foot sum is zero through 0.33333,
     * just as the left leg's is.
     */
    private static void addTakeoffShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of shin_l (x kept, y and z negated).
        builder.m_232279_("shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.80761F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-2.93311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.90527F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-12.7899F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-16.10223F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-19.03171F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-21.39999F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-23.03823F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-23.77469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-23.4441F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-22.40219F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-19.65691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-18.67117F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-18.40104F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-19.12904F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-21.04108F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(-24.16515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-32.17581F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(-35.88751F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-39.20085F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-41.99098F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-44.13612F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-45.51369F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds foot_r's channel, matching foot_l at every key. The shorter literals here (8.4863F,
     * 24.7357F, 25.0F) are the same floats as foot_l's 8.48630f, 24.73570f and 25.00000f. x rises
     * to 10.61047 at 0.33333, dips to 9.13882 at 0.5, and is 25.0 from 0.9 to 2.4. With thigh_r's
     * 56.0 and shin_r's -46.0, the right leg's sum from 0.9 on is 35, as on the left.
     */
    private static void addTakeoffFootRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_l (x kept, y and z negated).
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.35858F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(1.30305F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.62548F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(7.17582F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253186_(8.4863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(9.54661F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(10.28047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(10.61047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(10.4743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(10.09878F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(9.28169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(9.13882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(9.36228F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(10.06594F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(11.31928F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(13.12124F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(17.48685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(19.50408F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(21.30481F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(22.82119F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(23.98702F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(24.7357F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_base's channel with exactly tail_3's numbers and times, written with trailing
     * zeros dropped (1.3119F for 1.31190F). tail_base, tail_1, tail_2 and tail_3 therefore all
     * carry one curve, while tail_4 and tail_5 start larger and trail in time. At time 0 the x is
     * 0.39563 for these four, 0.49151 for tail_4 and 0.55922 for tail_5. The keys from 2.2 to 2.4
     * repeat those from 0.9 to 1.1, as in tail_3.
     */
    private static void addTakeoffTailBaseRotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_3 scaled by 1.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.03675F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.00962F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0539F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.33233F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.01577F, 1.3119F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(1.45779F, 1.674F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.61413F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.71279F, 1.72343F, 0.0038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.7679F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(1.75909F, 1.9993F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_1's channel, identical key for key to tail_base and tail_3. x peaks at 1.79752 at
     * 2.1 and bottoms at -1.78408 at 1.43333; y spans -1.99706 at 1.4 to 1.9993 at 2.06667; z is 0
     * from 0.9 on. The same data is written out in four places, so changing this tail curve means
     * changing tail_base, tail_1, tail_2 and tail_3 alike.
     */
    private static void addTakeoffTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_base scaled by 1.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.03675F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.00962F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0539F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.33233F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.01577F, 1.3119F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(1.45779F, 1.674F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.61413F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.71279F, 1.72343F, 0.0038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.7679F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(1.75909F, 1.9993F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_tip_1's channel, identical to tail_tip_3 and tail_tip_2. Its y and z also equal
     * tail_1's at every time both share, and from 0.9 on its x is tail_1's times 5/3: tail_1's
     * 1.09888 at 1.0 becomes 1.83147 here. With extra keys such as 0.46667, 0.83333 and 1.36667,
     * this tip is sampled more finely than tail_1.
     */
    private static void addTakeoffTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_tip_3 scaled by 1.
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64039F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.47375F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.29544F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.07913F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-0.04605F, 0.30925F, 0.00692F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.02672F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.07242F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.52882F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.67068F, 1.3119F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(2.41589F, 1.674F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.6813F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(2.83448F, 1.79086F, 0.01351F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.85339F, 1.72343F, 0.0038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667F, KeyframeAnimations.m_253186_(-2.69442F, -1.95383F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.99882F, -1.92858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.9465F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-2.81789F, -1.66163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(2.30043F, 1.79481F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.93181F, 1.9993F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(2.98234F, 1.87973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_2's channel, with the same data as tail_1, tail_base and tail_3. Worked: at 1.5
     * each of the four has (-1.7679, -1.81865, 0.0), and at 0.53333 each has (0.0539, 0.38222,
     * 0.05221). z is still non-zero at 0.53333 because it only becomes 0 from 0.9 on.
     */
    private static void addTakeoffTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.03675F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.00962F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0539F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.33233F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.01577F, 1.3119F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(1.45779F, 1.674F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.61413F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.71279F, 1.72343F, 0.0038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.7679F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(1.75909F, 1.9993F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_tip_2's channel, identical to tail_tip_1 and tail_tip_3. Worked from tail_2 at
     * 0.1, where x is 0.32019: this tip's x there is 0.64039, about twice that, while y 0.83572
     * and z -0.32019 match tail_2 exactly. From 0.9 on the factor becomes 5/3, for example 2.7259
     * against 1.63554. Between 0.4 and 0.9 neither factor holds: at 0.5, tail_2 has -0.00962 and
     * this tip -0.02672.
     */
    private static void addTakeoffTailTip2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_tip_1 scaled by 1.
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64039F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.47375F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.29544F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.07913F, 0.40203F, -0.05365F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-0.04605F, 0.30925F, 0.00692F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.02672F, 0.31982F, 0.03205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.07242F, 0.38222F, 0.05221F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.52882F, 0.66313F, 0.0752F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.67068F, 1.3119F, 0.06681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(2.41589F, 1.674F, 0.04129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.6813F, 1.77123F, 0.02673F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(2.83448F, 1.79086F, 0.01351F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.85339F, 1.72343F, 0.0038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667F, KeyframeAnimations.m_253186_(-2.69442F, -1.95383F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.99882F, -1.92858F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.9465F, -1.81865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-2.81789F, -1.66163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(2.30043F, 1.79481F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.93181F, 1.9993F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(2.98234F, 1.87973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
