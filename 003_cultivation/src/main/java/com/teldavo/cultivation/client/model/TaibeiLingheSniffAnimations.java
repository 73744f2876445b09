/*
 * Builds one keyframed animation, exposed as SNIFF, that moves a model's body, chest, head, jaw,
 * sprout, two ears and three tail parts over a 2.8 second cycle. createSniff creates an
 * AnimationDefinition.Builder, hands it in turn to eleven private helpers that each register one
 * AnimationChannel of hard-coded Keyframe arrays under a part name, and then turns the builder
 * into the finished AnimationDefinition. The builder is the only shared state, and it lives only
 * for that one call during class initialization. Several channels are timed against each other, so
 * moving a turning point in one curve usually means moving matching points in others.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Static holder only: the class is final and its constructor private, so the one useful member is
 * the prebuilt SNIFF definition. All keyframe data sits in private static helpers that are called
 * only from createSniff, each exactly once, and from nowhere else in this class.
 */
public final class TaibeiLingheSniffAnimations {
    /**
     * Filled once while the class is initialized, so every reader shares the same
     * AnimationDefinition and the several hundred Keyframe objects are allocated a single time.
     * Because the value comes from a static initializer, an exception thrown inside createSniff or
     * any helper would surface as an error when the class is first initialized, and the class
     * would then stay unusable for the rest of the run, rather than failing at some later read of
     * SNIFF.
     */
    public static final AnimationDefinition SNIFF = createSniff();

    /**
     * Private and empty so no instance can be made outside this class. Nothing here keeps
     * per-instance state; all data is reached through the static SNIFF field.
     */
    private TaibeiLingheSniffAnimations() {
    }

    /**
     * Assembles SNIFF in three steps: create the builder with the cycle length, add the channels,
     * then produce the definition. Every helper receives the same builder and adds exactly one
     * channel to it, so the result holds one channel from each of the eleven helpers listed below.
     * A new moving part needs a new helper and a new call here before the final step. Each call
     * would return a fresh definition, but the only caller shown is the SNIFF initializer, so in
     * practice it runs once.
     */
    private static AnimationDefinition createSniff() {
        // The 2.8f passed here equals the time of the last keyframe in every one of the eleven
        // channels, and most channels also turn at its quarter points 0.7, 1.4 and 2.1 (2.8 / 4 =
        // 0.7). When retiming the whole animation, change this value together with the final
        // keyframe of every channel; otherwise the listed keyframes and this value no longer
        // describe the same cycle.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8f);

        // Body swell: its largest scale (y 1.012) comes at 0.7, it is back at exactly 1.0 at 1.4
        // and smallest (y 0.988) at 2.1. Those are the same instants at which the head's y
        // rotation reaches -7.0, 0.0 and 7.0 and tail_base reaches its two extremes and its zero.
        // Shifting this curve alone therefore puts the body out of phase with the head sweep and
        // the tail swing.
        addSniffBodyScale(builder);
        // Chest tilt: it reaches its held x of 3.0 at 0.5, the same time head position y reaches
        // its held -0.15, and it starts easing back after 2.1, just before head position y starts
        // rising after 2.16667. The chest and the head drop therefore hold together through the
        // middle of the cycle, and a change to one hold span usually needs the same change in the
        // other.
        addSniffChestRotation(builder);
        // Head rotation: its x value bobs between 12.31755 and 13.68245, and the lows of that bob
        // at 0.56667/0.6, 1.03333/1.06667, 1.5/1.53333 and 1.96667/2.0 are the exact times of the
        // jaw's highest keyframes, the sprout's most negative x, the left ear's highest z and head
        // position's most negative z. Retiming the bob here means retiming those four channels the
        // same way, or they fall out of step with the head.
        addSniffHeadRotation(builder);
        // Head position: this is the second call that uses the part name "head"; it differs from
        // the previous one in the target constant (f_232250_ rather than f_232251_) and the value
        // helper (m_253126_ rather than m_253186_). Its z values follow from the pitch in the
        // previous channel, as worked out in addSniffHeadPosition, so the two head helpers should
        // be edited as a pair.
        addSniffHeadPosition(builder);
        // Jaw: apart from a small opening in the first 0.23333, it moves only in short pulses,
        // four full ones starting at 0.46667, 0.93333, 1.4 and 1.86667 (0.46667 apart) and a
        // smaller one starting at 2.33333. Each full pulse is centred on one of the head pitch
        // lows, which ties this channel to addSniffHeadRotation.
        addSniffJawRotation(builder);
        // Sprout: its three axes each follow a different curve, with x following the head pitch
        // bob and y and z following the head's sideways sweep, reaching their extremes at 0.7 and
        // 2.1 and zero at 1.4. z is held at a fixed multiple of y, so the y and z columns must be
        // changed together.
        addSniffSproutRotation(builder);
        // Left ear, whose data the right ear mirrors; any edit here has to be copied to
        // addSniffEarRRotation with the y and z values negated and the times and x values
        // unchanged.
        addSniffEarLRotation(builder);
        // Right ear: same times and x values as the left ear with y and z negated, so at a jaw
        // peak such as 0.56667 this ear's z is -1.94986 while the left ear's is +1.94986.
        addSniffEarRRotation(builder);
        // Tail base: the first of three tail segments; its swing is a plain cycle with zeros at
        // 0.0, 1.4 and 2.8, and the two following segments repeat a similar swing with a delay, so
        // this channel sets the timing the others trail.
        addSniffTailBaseRotation(builder);
        // Tail middle: the same kind of swing as the base but later, which is why it starts at a
        // non-zero value; its first and last keyframes are equal so the cycle closes on itself.
        addSniffTailMidRotation(builder);
        // Tail tip: trails the middle segment again and has the widest y swing of the three tail
        // segments, reaching about 6.5 against 2.2 for the middle and 1.1 for the base.
        addSniffTailTipRotation(builder);

        // Runs after all eleven helpers so each of their channels is already on the builder when
        // the AnimationDefinition is produced. The builder is a local variable and is dropped once
        // createSniff returns, leaving SNIFF as the only result kept.
        return builder.m_232282_();
    }

    /**
     * Adds the body's scale curve: 29 keyframes spaced 0.1 apart that trace one smooth cycle
     * around 1.0. Values rise from 1.0 to their largest, (1.006, 1.012, 1.005), at 0.7, come back
     * to exactly 1.0 at 1.4, fall to their smallest, (0.994, 0.988, 0.995), at 2.1 and return to
     * 1.0 at 2.8, so the first and last keyframes are equal. The second half mirrors the first
     * about 1.0: y is 1.00267 at 0.1 and 0.99733 at 1.5, and the two add up to 2.0.
     */
    private static void addSniffBodyScale(AnimationDefinition.Builder builder) {
        // Channel for part "body" with target f_232252_; unlike every other channel here its
        // values come from m_253004_, which takes doubles, so these literals are doubles rather
        // than floats. On each keyframe the y deviation from 1.0 is about twice the x deviation
        // (0.012 against 0.006 at 0.7) and z is smallest (0.005), so height changes most. Every
        // keyframe in this file uses the same interpolation constant, f_232229_.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253004_(1.0013400316238403, 1.0026700496673584, 1.0011099576950073), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253004_(1.0025999546051025, 1.005210041999817, 1.0021699666976929), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253004_(1.0037399530410767, 1.0074800252914429, 1.003119945526123), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253004_(1.0046900510787964, 1.0093799829483032, 1.003909945487976), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253004_(1.0054099559783936, 1.0108100175857544, 1.0045000314712524), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253004_(1.0058499574661255, 1.0117000341415405, 1.004870057106018), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253004_(1.00600004196167, 1.0119999647140503, 1.0049999952316284), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253004_(1.0058499574661255, 1.0117000341415405, 1.004870057106018), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253004_(1.0054099559783936, 1.0108100175857544, 1.0045000314712524), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253004_(1.0046900510787964, 1.0093799829483032, 1.003909945487976), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253004_(1.0037399530410767, 1.0074800252914429, 1.003119945526123), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253004_(1.0025999546051025, 1.005210041999817, 1.0021699666976929), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253004_(1.0013400316238403, 1.0026700496673584, 1.0011099576950073), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253004_(0.9986600279808044, 0.9973300099372864, 0.9988899827003479), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253004_(0.9973999857902527, 0.9947900176048279, 0.9978299736976624), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253004_(0.9962599873542786, 0.9925199747085571, 0.9968799948692322), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253004_(0.9953100085258484, 0.9906200170516968, 0.9960899949073792), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253004_(0.9945899844169617, 0.9891899824142456, 0.9955000281333923), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253004_(0.9941499829292297, 0.9883000254631042, 0.9951300024986267), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253004_(0.9940000176429749, 0.9879999756813049, 0.9950000047683716), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253004_(0.9941499829292297, 0.9883000254631042, 0.9951300024986267), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253004_(0.9945899844169617, 0.9891899824142456, 0.9955000281333923), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253004_(0.9953100085258484, 0.9906200170516968, 0.9960899949073792), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253004_(0.9962599873542786, 0.9925199747085571, 0.9968799948692322), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253004_(0.9973999857902527, 0.9947900176048279, 0.9978299736976624), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253004_(0.9986600279808044, 0.9973300099372864, 0.9988899827003479), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the chest's tilt, which moves only the first axis: x eases from 0.0 to 3.0 over the
     * first 0.5, holds 3.0 until 2.1, then eases back to 0.0 at 2.8, while y and z stay 0.0 in all
     * 31 keyframes. The ease shows in the steps: x grows by 0.429 from 0.0 to 0.1, by 0.964 and
     * then 1.012 over the next two steps, then only 0.575 from 0.3 to 0.4 and 0.020 up to 0.5. The
     * way back mirrors this, from 2.99403 at 2.2 through 1.44157 at 2.5 to 0.21151 at 2.7.
     */
    private static void addSniffChestRotation(AnimationDefinition.Builder builder) {
        // Channel for part "chest" with target f_232251_ and values from m_253186_. The sixteen
        // keyframes from 0.6 to 2.1 all repeat 3.0, so the held tilt lives in those keyframes plus
        // the one at 0.5; changing the held value means editing all of them, otherwise the hold
        // turns into a slope toward whichever keyframe was left unchanged. The extra points at
        // 0.03333 and 0.36667 refine the start and end of the rise.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.05369f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.42922f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.39294f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.40525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(2.86716f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.98024f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(2.99403f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(2.72092f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(2.15209f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.44157f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.74337f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.21151f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the head's turn. x rises from 0.0 to a first high of 13.45805 at 0.4, then bobs around
     * 13.0 between 12.31755 and 13.68245 with a period of 0.46667, for example lows at 0.56667 and
     * 1.03333 and highs at 0.8 and 1.26667; it passes 13.0 exactly at 0.7, 1.4 and 2.1. Meanwhile
     * y sweeps from 0.0 to -7.0 at 0.7, back through 0.0 at 1.4 to 7.0 at 2.1, and both axes ease
     * to 0.0 at 2.8. z is 0.0 throughout.
     */
    private static void addSniffHeadRotation(AnimationDefinition.Builder builder) {
        // Channel for part "head" with target f_232251_ and values from m_253186_. The y sweep is
        // antisymmetric about 1.4: -1.0433 at 1.33333 and 1.0433 at 1.46667, -6.92182 at 0.76667
        // and 6.92182 at 2.03333. Keyframe spacing is uneven (0.03333, 0.06667 or 0.1) and denser
        // where a curve turns; when inserting points, keep the times in ascending order as they
        // are now.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.22722f, -0.00936f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.84165f, -0.07051f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.76231f, -0.22286f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333f, KeyframeAnimations.m_253186_(2.93595f, -0.49179f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(4.32651f, -0.88852f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(5.89504f, -1.4102f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667f, KeyframeAnimations.m_253186_(9.27893f, -2.75029f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(10.86152f, -3.49918f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(12.17509f, -4.23668f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(13.0766f, -4.90415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(13.45805f, -5.43677f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(13.30372f, -5.78367f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(12.69628f, -6.30678f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(12.45272f, -6.51612f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(12.31755f, -6.68901f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(12.31755f, -6.8245f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(12.45272f, -6.92182f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(13.0f, -7.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(13.54728f, -6.92182f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(13.68245f, -6.8245f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(13.68245f, -6.68901f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(13.54728f, -6.51612f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(13.30372f, -6.30678f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(12.45272f, -5.47282f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(12.31755f, -5.13136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(12.31755f, -4.76121f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(12.45272f, -4.36443f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(13.30372f, -3.03719f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.23333f, KeyframeAnimations.m_253186_(13.54728f, -2.55739f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(13.68245f, -2.06329f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(13.68245f, -1.55765f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(13.54728f, -1.0433f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(13.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667f, KeyframeAnimations.m_253186_(12.45272f, 1.0433f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(12.31755f, 1.55765f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333f, KeyframeAnimations.m_253186_(12.31755f, 2.06329f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253186_(12.45272f, 2.55739f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(12.69628f, 3.03719f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(13.54728f, 4.36443f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(13.68245f, 4.76121f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(13.68245f, 5.13136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(13.54728f, 5.47282f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(12.69628f, 6.30678f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(12.45272f, 6.51612f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(12.31755f, 6.68901f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(12.31755f, 6.8245f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(12.45272f, 6.92182f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(13.0f, 7.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253186_(13.54728f, 6.92182f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(13.65524f, 6.81092f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333f, KeyframeAnimations.m_253186_(13.43323f, 6.56717f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667f, KeyframeAnimations.m_253186_(12.88083f, 6.19556f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(12.0661f, 5.72007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(11.07842f, 5.1661f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(8.93312f, 3.926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(7.89714f, 3.28987f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(5.98383f, 2.09721f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(4.18267f, 1.1261f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(3.29655f, 0.75259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667f, KeyframeAnimations.m_253186_(1.64559f, 0.24815f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.96467f, 0.10982f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.73333f, KeyframeAnimations.m_253186_(0.44168f, 0.03401f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667f, KeyframeAnimations.m_253186_(0.11265f, 0.00443f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the head's shift: x is 0.0 throughout, y drops from 0.0 to -0.15 by 0.5 (-0.06965 at
     * 0.2, -0.14901 at 0.4), holds -0.15 until 2.16667 and climbs back to 0.0 at 2.8. From 0.5 to
     * 2.16667, wherever both head channels list the same time, z equals -0.3 plus 0.1 times (pitch
     * minus 13): at 0.8 the pitch 13.68245 gives -0.3 + 0.068245 = -0.23176, and at 0.56667 the
     * pitch 12.31755 gives -0.36824, matching the values below.
     */
    private static void addSniffHeadPosition(AnimationDefinition.Builder builder) {
        // Channel for part "head" with target f_232250_ and values from m_253126_, registered in
        // addition to the rotation channel. If the pitch bob in addSniffHeadRotation changes,
        // recompute z here with the rule above, or the shift and the turn drift apart. During the
        // return after 2.2, y rises steadily while z first dips again, from -0.22753 at 2.23333 to
        // -0.26045 at 2.36667, before reaching 0.0 at 2.8.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253126_(0.0f, -0.00268f, -0.00591f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253126_(0.0f, -0.01014f, -0.02398f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, -0.02146f, -0.05269f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, -0.06965f, -0.15340f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253126_(0.0f, -0.08745f, -0.17490f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, -0.12026f, -0.19665f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253126_(0.0f, -0.14336f, -0.22149f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, -0.14901f, -0.24366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.33037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.3f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.23176f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.23176f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.26963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.33037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.33037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.26963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.23333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.23176f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.23176f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.3f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.33037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.26963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.23176f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.23176f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.26963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.33037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.36824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.35473f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.3f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253126_(0.0f, -0.15f, -0.24527f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, -0.14970f, -0.23129f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333f, KeyframeAnimations.m_253126_(0.0f, -0.14727f, -0.22753f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253126_(0.0f, -0.13605f, -0.24455f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253126_(0.0f, -0.11825f, -0.26045f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253126_(0.0f, -0.10760f, -0.25447f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253126_(0.0f, -0.09617f, -0.23609f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253126_(0.0f, -0.07208f, -0.17046f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253126_(0.0f, -0.04826f, -0.09652f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253126_(0.0f, -0.03717f, -0.06681f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333f, KeyframeAnimations.m_253126_(0.0f, -0.02700f, -0.04415f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253126_(0.0f, -0.01058f, -0.01634f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the jaw's motion on x only, with y and z 0.0 in every keyframe. A first small opening
     * peaks at 0.40745 at 0.16667 and is closed by 0.23333. Four full pulses follow, each 0.23333
     * long and starting at 0.46667, 0.93333, 1.4 and 1.86667; each runs 0.0, 0.65083, 1.17275,
     * 1.46239, 1.46239, 1.17275, 0.65083, 0.0 in 0.03333 steps. A last, smaller pulse starts at
     * 2.33333, peaks at 0.93758 at 2.43333 and is closed by 2.56667.
     */
    private static void addSniffJawRotation(AnimationDefinition.Builder builder) {
        // Channel for part "jaw" with target f_232251_ and values from m_253186_. The runs of 0.0
        // keyframes between pulses (for example at 0.7, 0.8, 0.9 and 0.93333) keep the jaw at rest
        // between openings; dropping the 0.0 keyframe at either edge of a pulse would stretch that
        // pulse toward the next listed keyframe instead of keeping it 0.23333 long.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.07926f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.20923f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.40745f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.30219f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(1.46239f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(1.17275f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.65083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.51308f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.84129f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(0.93758f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0.82120f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.56353f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the sprout's motion on all three axes. x falls to about -2.9 by 0.23333, then follows
     * the head pitch bob: it is -6.16991 at each time the pitch is 12.31755 (such as 0.56667,
     * 1.03333, 1.5 and 2.0), -3.83009 where the pitch is 13.68245, and exactly -5.0 at 0.7, 1.4
     * and 2.1 where the pitch is 13.0. y sweeps to -0.8 at 0.7, 0.0 at 1.4 and 0.8 at 2.1, like
     * the head's sideways sweep at a smaller size, and every axis returns to 0.0 at 2.8.
     */
    private static void addSniffSproutRotation(AnimationDefinition.Builder builder) {
        // Channel for part "sprout" with target f_232251_ and values from m_253186_. z is -1.5
        // times y at every keyframe: y -0.8 gives z 1.2 at 0.7, and y 0.34711 gives z -0.52066 at
        // 1.6. During the return, x first rises to -3.76032 at 2.23333, dips again to -4.35221 at
        // 2.36667 and only then eases to 0.0, so the sprout settles with one more dip.
        builder.m_232279_("sprout", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.09880f, -0.05978f, 0.08968f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-0.40135f, -0.11923f, 0.17885f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.88275f, -0.17802f, 0.26703f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-2.06314f, -0.29227f, 0.43841f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-2.56331f, -0.34711f, 0.52066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-2.91495f, -0.40000f, 0.60000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.25655f, -0.49879f, 0.74819f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-3.40814f, -0.54414f, 0.81621f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-3.66049f, -0.58644f, 0.87966f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4.03505f, -0.62547f, 0.93820f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(-4.47934f, -0.66099f, 0.99149f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-5.52066f, -0.72078f, 1.08116f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(-5.93820f, -0.74470f, 1.11705f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-6.16991f, -0.76446f, 1.14669f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-6.16991f, -0.77994f, 1.16991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-5.93820f, -0.79106f, 1.18660f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-5.52066f, -0.79776f, 1.19664f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-5.0f, -0.80000f, 1.20000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-4.47934f, -0.79776f, 1.19664f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-4.06180f, -0.79106f, 1.18660f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.83009f, -0.77994f, 1.16991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-3.83009f, -0.76446f, 1.14669f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-4.06180f, -0.74470f, 1.11705f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.47934f, -0.72078f, 1.08116f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-5.52066f, -0.66099f, 0.99149f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-5.93820f, -0.62547f, 0.93820f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-6.16991f, -0.58644f, 0.87966f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-6.16991f, -0.54414f, 0.81621f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-5.93820f, -0.49879f, 0.74819f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-5.52066f, -0.45066f, 0.67598f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-4.47934f, -0.34711f, 0.52066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.23333f, KeyframeAnimations.m_253186_(-4.06180f, -0.29227f, 0.43841f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(-3.83009f, -0.23580f, 0.35371f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-3.83009f, -0.17802f, 0.26703f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(-4.06180f, -0.11923f, 0.17885f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667f, KeyframeAnimations.m_253186_(-4.47934f, -0.05978f, 0.08968f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-5.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(-5.52066f, 0.05978f, -0.08968f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667f, KeyframeAnimations.m_253186_(-5.93820f, 0.11923f, -0.17885f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-6.16991f, 0.17802f, -0.26703f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333f, KeyframeAnimations.m_253186_(-6.16991f, 0.23580f, -0.35371f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253186_(-5.93820f, 0.29227f, -0.43841f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-5.52066f, 0.34711f, -0.52066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-4.47934f, 0.45066f, -0.67598f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-4.06180f, 0.49879f, -0.74819f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-3.83009f, 0.54414f, -0.81621f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-3.83009f, 0.58644f, -0.87966f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-4.06180f, 0.62547f, -0.93820f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-4.47934f, 0.66099f, -0.99149f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-5.52066f, 0.72078f, -1.08116f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(-5.93820f, 0.74470f, -1.11705f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(-6.16991f, 0.76446f, -1.14669f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-6.16991f, 0.77994f, -1.16991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(-5.93820f, 0.79106f, -1.18660f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(-5.52066f, 0.79776f, -1.19664f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-5.0f, 0.80000f, -1.20000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(-4.47934f, 0.79776f, -1.19664f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253186_(-4.06180f, 0.79106f, -1.18660f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-3.82247f, 0.77994f, -1.16991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333f, KeyframeAnimations.m_253186_(-3.76032f, 0.76446f, -1.14669f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-4.06263f, 0.72078f, -1.08116f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(-4.26093f, 0.69282f, -1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(-4.35221f, 0.66099f, -0.99149f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-4.25984f, 0.62547f, -0.93820f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(-3.95571f, 0.58644f, -0.87966f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667f, KeyframeAnimations.m_253186_(-3.46471f, 0.54414f, -0.81621f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-2.85345f, 0.49879f, -0.74819f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(-1.60872f, 0.40000f, -0.60000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.10994f, 0.34711f, -0.52066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333f, KeyframeAnimations.m_253186_(-0.73112f, 0.29227f, -0.43841f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-0.27004f, 0.17802f, -0.26703f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667f, KeyframeAnimations.m_253186_(-0.03793f, 0.05978f, -0.08968f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the left ear's motion. x and y rise together to 5.0 and -8.0 by 0.43333, hold there
     * until 2.16667, then fall back to 0.0 at 2.8; at every keyframe y is -1.6 times x, for
     * example 4.00875 and -6.41399 at 0.3, or 0.9 and -1.44 at 2.63333. z flicks between 1.94986
     * and -1.94986: it is -0.86777 at 0.43333 and 0.86777 at 0.5, and exactly 0.0 at 0.7, 1.4 and
     * 2.1, so one back-and-forth takes 0.46667, the same as the head pitch bob.
     */
    private static void addSniffEarLRotation(AnimationDefinition.Builder builder) {
        // Channel for part "ear_l" with target f_232251_ and values from m_253186_. z reaches
        // +1.94986 at the jaw's pulse peaks (0.56667/0.6, 1.03333/1.06667, 1.5/1.53333,
        // 1.96667/2.0) and -1.94986 between them. While x and y are still rising, z already
        // swings, down to -1.86352 at 0.36667; on the way back it swings to 1.25011 at 2.43333 and
        // -0.28146 at 2.63333 before ending at 0.0.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.08948f, -0.14317f, 0.01553f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.33794f, -0.54070f, 0.10568f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.71537f, -1.14458f, 0.27897f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333f, KeyframeAnimations.m_253186_(1.19178f, -1.90684f, 0.46476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(1.73717f, -2.77948f, 0.54327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(2.32156f, -3.71450f, 0.40292f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(2.91495f, -4.66392f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(4.00875f, -6.41399f, -1.25367f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(4.44916f, -7.11866f, -1.73505f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(4.77860f, -7.64576f, -1.86352f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(4.96707f, -7.94731f, -1.55336f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.23333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(5.0f, -8.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253186_(5.0f, -8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(4.99006f, -7.98409f, -1.94598f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333f, KeyframeAnimations.m_253186_(4.90893f, -7.85429f, -1.91434f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667f, KeyframeAnimations.m_253186_(4.75403f, -7.60644f, -1.48674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(4.53486f, -7.25577f, -0.78704f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(4.26093f, -6.81749f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(3.94175f, -6.30679f, 0.68410f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(3.58682f, -5.73891f, 1.12171f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(3.20565f, -5.12904f, 1.25011f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667f, KeyframeAnimations.m_253186_(2.80775f, -4.49239f, 1.09494f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.40262f, -3.84419f, 0.75138f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(1.60872f, -2.57395f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.23896f, -1.98233f, -0.21503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333f, KeyframeAnimations.m_253186_(0.90000f, -1.44000f, -0.28146f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.35252f, -0.56403f, -0.13747f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.73333f, KeyframeAnimations.m_253186_(0.16301f, -0.26082f, -0.05098f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667f, KeyframeAnimations.m_253186_(0.04234f, -0.06774f, -0.00735f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the right ear's motion as a mirror of the left ear: the same keyframe times, the same x
     * values, and y and z negated on every keyframe. At 0.3 the left ear has (4.00875, -6.41399,
     * -1.25367) and this one (4.00875, 6.41399, 1.25367); during the hold this ear sits at x 5.0,
     * y 8.0. So y here is +1.6 times x, and z reaches -1.94986 at the jaw peaks where the left ear
     * reaches +1.94986.
     */
    private static void addSniffEarRRotation(AnimationDefinition.Builder builder) {
        // Channel for part "ear_r" with target f_232251_ and values from m_253186_. Nothing in the
        // code derives this data from the left ear, so the mirror holds only while both helpers
        // are edited together: copy new times and x values unchanged and negate y and z, or the
        // ears move unevenly.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.08948f, 0.14317f, -0.01553f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.33794f, 0.54070f, -0.10568f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.71537f, 1.14458f, -0.27897f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333f, KeyframeAnimations.m_253186_(1.19178f, 1.90684f, -0.46476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(1.73717f, 2.77948f, -0.54327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(2.32156f, 3.71450f, -0.40292f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(2.91495f, 4.66392f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(4.00875f, 6.41399f, 1.25367f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(4.44916f, 7.11866f, 1.73505f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(4.77860f, 7.64576f, 1.86352f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(4.96707f, 7.94731f, 1.55336f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.23333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.94986f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, -0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 0.86777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253186_(5.0f, 8.0f, 1.56366f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(4.99006f, 7.98409f, 1.94598f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333f, KeyframeAnimations.m_253186_(4.90893f, 7.85429f, 1.91434f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667f, KeyframeAnimations.m_253186_(4.75403f, 7.60644f, 1.48674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(4.53486f, 7.25577f, 0.78704f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(4.26093f, 6.81749f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(3.94175f, 6.30679f, -0.68410f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(3.58682f, 5.73891f, -1.12171f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(3.20565f, 5.12904f, -1.25011f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667f, KeyframeAnimations.m_253186_(2.80775f, 4.49239f, -1.09494f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.40262f, 3.84419f, -0.75138f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(1.60872f, 2.57395f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.23896f, 1.98233f, 0.21503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333f, KeyframeAnimations.m_253186_(0.90000f, 1.44000f, 0.28146f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.35252f, 0.56403f, 0.13747f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.73333f, KeyframeAnimations.m_253186_(0.16301f, 0.26082f, 0.05098f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667f, KeyframeAnimations.m_253186_(0.04234f, 0.06774f, 0.00735f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the base tail segment's swing: 29 keyframes 0.1 apart tracing one smooth cycle, 0.0 at
     * 0.0, (-0.8, -1.1) at 0.7, 0.0 at 1.4, (0.8, 1.1) at 2.1 and 0.0 again at 2.8. The second
     * half is the first half negated, for example (-0.17802, -0.24477) at 0.1 and (0.17802,
     * 0.24477) at 1.5. z stays 0.0 throughout.
     */
    private static void addSniffTailBaseRotation(AnimationDefinition.Builder builder) {
        // Channel for part "tail_base" with target f_232251_ and values from m_253186_. y is 1.375
        // times x on every keyframe (1.1 / 0.8 = 1.375, and 0.24477 / 0.17802 ≈ 1.375), so scaling
        // the swing means scaling both columns by the same factor to keep that ratio.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.17802f, -0.24477f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.34711f, -0.47727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.49879f, -0.68584f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.62547f, -0.86001f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.72078f, -0.99107f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.77994f, -1.07242f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.80000f, -1.10000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.77994f, -1.07242f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.72078f, -0.99107f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.62547f, -0.86001f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.49879f, -0.68584f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.34711f, -0.47727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.17802f, -0.24477f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.17802f, 0.24477f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.34711f, 0.47727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.49879f, 0.68584f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.62547f, 0.86001f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.72078f, 0.99107f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.77994f, 1.07242f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.80000f, 1.10000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.77994f, 1.07242f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.72078f, 0.99107f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.62547f, 0.86001f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.49879f, 0.68584f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.34711f, 0.47727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.17802f, 0.24477f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the middle tail segment's swing, a cycle like tail_base's but later: its largest listed
     * x magnitude, -0.79811 at 0.9, comes after the base's -0.8 at 0.7, and 0.79811 at 2.3 follows
     * the base's 0.8 at 2.1. Because of that delay the cycle does not start at zero; the value at
     * 0.0, (0.29674, 0.81603), is the negation of the value at 1.4 and equal to the one at 2.8.
     */
    private static void addSniffTailMidRotation(AnimationDefinition.Builder builder) {
        // Channel for part "tail_mid" with target f_232251_ and values from m_253186_. y is 2.75
        // times x on every keyframe (0.81603 / 0.29674 ≈ 2.75, 2.1948 / 0.79811 ≈ 2.75), double
        // the base's ratio of 1.375. Keep the first and last keyframes identical when editing the
        // curve, since the cycle is built to end where it started.
        builder.m_232279_("tail_mid", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.29674f, 0.81603f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.12398f, 0.34094f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.05500f, -0.15124f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.23121f, -0.63583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.39584f, -1.08855f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.54061f, -1.48668f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.65827f, -1.81026f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.74293f, -2.04306f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.79033f, -2.17342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.79811f, -2.19480f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.76586f, -2.10611f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.69521f, -1.91182f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.58970f, -1.62166f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.45461f, -1.25019f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.29674f, -0.81603f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.12398f, -0.34094f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.05500f, 0.15124f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.23121f, 0.63583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.39584f, 1.08855f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.54061f, 1.48668f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.65827f, 1.81026f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.74293f, 2.04306f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.79033f, 2.17342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.79811f, 2.19480f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.76586f, 2.10611f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.69521f, 1.91182f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.58970f, 1.62166f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.45461f, 1.25019f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.29674f, 0.81603f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the tail tip's swing. x follows a smooth cycle of size about 0.8 that trails the middle
     * segment: 0.54531 at 0.0, near 0.0 at 0.33333 (0.00160), lowest at -0.79788 at 1.06667,
     * -0.54531 at 1.4 and highest at 0.8 at 2.43333. y is not a plain cycle: from 2.4539 it falls
     * to -4.51754 at 0.43333, rises only to 0.39835 at 1.06667, falls again to -4.26717 at
     * 1.66667, then climbs to 6.49412 at 2.36667 and comes back to 2.4539 at 2.8.
     */
    private static void addSniffTailTipRotation(AnimationDefinition.Builder builder) {
        // Channel for part "tail_tip" with target f_232251_ and values from m_253186_; z is 0.0 in
        // every keyframe. As in tail_mid, the value at 1.4 is the negation of the value at 0.0 and
        // the last keyframe repeats the first, so keeping that pattern means an edit to the
        // starting value is made at 0.0 and 2.8 alike and at 1.4 negated. Keyframes are spaced
        // 0.03333 around the sharp turns of y near 0.43333 and 2.36667, and 0.1 where it changes
        // steadily.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.54531f, 2.45390f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.45198f, 1.95422f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.40139f, 1.55793f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333f, KeyframeAnimations.m_253186_(0.34855f, 1.03139f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.29376f, 0.37667f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.23733f, -0.38405f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.06138f, -2.85038f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.00160f, -3.54217f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-0.05819f, -4.07403f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.11765f, -4.40345f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(-0.17646f, -4.51754f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.29078f, -4.43584f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(-0.34566f, -4.27618f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.44933f, -3.75753f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.58535f, -2.63408f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.69202f, -1.37855f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.76398f, -0.31061f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-0.79082f, 0.16479f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.79764f, 0.31032f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-0.79788f, 0.39835f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.79130f, 0.33885f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-0.78030f, 0.21216f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.74528f, -0.22645f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.66189f, -1.24298f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.54531f, -2.45390f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.40139f, -3.54177f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667f, KeyframeAnimations.m_253186_(-0.29376f, -4.04262f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.23733f, -4.19533f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-0.12082f, -4.26717f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.06138f, -4.17593f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-0.00160f, -3.99602f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.11765f, -3.37029f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.17646f, -2.92945f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.29078f, -1.81881f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.44933f, 0.28646f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.58535f, 2.63408f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.69202f, 4.84617f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333f, KeyframeAnimations.m_253186_(0.72008f, 5.45259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667f, KeyframeAnimations.m_253186_(0.74411f, 5.93535f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.76398f, 6.27433f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(0.77958f, 6.46019f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.79082f, 6.49412f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.79764f, 6.38690f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(0.80000f, 6.15734f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.79130f, 5.43476f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.74528f, 4.12870f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667f, KeyframeAnimations.m_253186_(0.69362f, 3.39229f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.66189f, 3.10088f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.54531f, 2.45390f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
