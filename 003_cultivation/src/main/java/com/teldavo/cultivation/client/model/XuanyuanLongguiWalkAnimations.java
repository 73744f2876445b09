/*
 * Builds one looping walk animation for a segmented four-legged model and stores it in a public
 * static constant, created once when the class is first initialised. createWalk makes a builder
 * from 2.40F and makes one call on it with no arguments. It then passes that same builder to 26
 * private helpers in turn, and each helper attaches one keyframe channel to a named bone. The
 * builder's m_232282_ result becomes WALK. No state is shared apart from that builder, and every
 * channel starts at time 0 and ends at 2.4 on the value it began with. Left and right legs, and
 * the two diagonal leg pairs, reuse each other's curves shifted by 1.2.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.animation.AnimationChannel.Interpolations;
import net.minecraft.client.animation.AnimationChannel.Targets;
import net.minecraft.client.animation.AnimationDefinition.Builder;

/**
 * A holder that is never instantiated; WALK is its only member that other code can reach. Each
 * helper is private and static, takes the builder as its only argument and returns nothing, so
 * createWalk is the only place that drives them. Some helpers pass an explicit Keyframe array and
 * others list the keyframes directly in the AnimationChannel constructor; both forms compile
 * against the same constructor, so the layout can change without changing the result. Bone names
 * are plain strings, and nothing in this class checks them against a model.
 */
public final class XuanyuanLongguiWalkAnimations {
    /**
     * Set once during class initialisation by running createWalk; every later read returns that
     * same object. Static initialisers run in source order, so a static field declared below this
     * one that createWalk or a helper reads would still hold its default (null or zero) while the
     * build runs. Any such field must sit above WALK. If any helper throws, class initialisation
     * fails, and later uses of the class fail as well. A bad keyframe list therefore shows up the
     * first time the class is touched, not when the animation is played.
     */
    public static final AnimationDefinition WALK = createWalk();

    /**
     * Private and empty so no instance can be made from outside; the class is used only through
     * the static WALK.
     */
    private XuanyuanLongguiWalkAnimations() {
    }

    /**
     * Assembles the whole animation in one pass: it creates one builder, configures it, fills it
     * through the helpers in the listed order and finishes it with m_232282_. Only the field
     * initialiser calls it, so it runs once per class load. The helpers return nothing and act
     * only on the builder passed in. Deleting one of the calls below therefore removes that
     * channel without any compile error, and adding a new helper does nothing until a call is
     * added here.
     */
    private static AnimationDefinition createWalk() {
        // The 2.40F given to m_232275_ is the same number as the time of the last keyframe in
        // every channel below. When retiming the walk, keep the two in step. For example, to make
        // the cycle 3.0 long, scale every keyframe time by 3.0 / 2.4 = 1.25 and pass 3.00F here.
        // Changing only this value or only the keyframes would make them disagree.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.40F);
        // Takes no arguments, and its return value is ignored. Any effect it has must therefore be
        // on builder itself. It is made before any channel is added and takes no input from the
        // helpers.
        builder.m_232274_();
        // First of the two body channels. Its x wave repeats every 1.2 while its y and z waves
        // take the full 2.4. The neck channel added two calls later carries the same three waves
        // with the opposite sign, so retuning the body rotation usually means retuning the neck to
        // match. No helper reads what an earlier one added; the order here simply groups the parts
        // from trunk to tail to legs.
        addWalkBodyRotation(builder);
        // Second body channel, this time on the position target under the same bone name. Its y
        // dip repeats every 1.2, the same rate as the body rotation's x wave. Rotation x passes
        // through 0 both when this channel is highest (t = 0, 1.2, 2.4) and when it is lowest (t =
        // 0.6, 1.8). A change to either period needs the other changed too, or the two will drift
        // apart across the cycle.
        addWalkBodyPosition(builder);
        // Neck rotation, timed exactly like the body rotation but with every axis opposite in
        // sign. At 0.6 the body row is (0, -0.5, 0.65) and the neck row is (0, 0.5, -0.3). The y
        // values are equal in size and opposite in sign, while z is opposed only in part. Both
        // channels are zero on every axis at 0, 1.2 and 2.4.
        addWalkNeckRotation(builder);
        // Head rotation. x moves at the 1.2 rate with size 0.2 and the opposite sign to the neck's
        // x (0.4). z stays 0. y is the one upper-body wave that does not start at 0: it starts at
        // -0.17731, so the head's start and end rows are not a neutral pose.
        addWalkHeadRotation(builder);
        // Left whisker rotation, with one wave per cycle on every axis. Its peaks fall at 0.6 and
        // 1.8, the same times as the body's y and z peaks, so the whiskers and the trunk reach
        // their extremes together. The left and right whiskers are the only pair here whose lists
        // are mirror images on two axes rather than time-shifted copies.
        addWalkWhiskerLRotation(builder);
        // Right whisker rotation, the mirror of the left one. x is the same at every time, while y
        // and z have the opposite sign: at 0.6 the left row is (-1.1, -0.7, 0.5) and the right row
        // is (-1.1, 0.7, -0.5). To keep the pair symmetric, an edit to one whisker needs the same
        // edit on the other with y and z negated.
        addWalkWhiskerRRotation(builder);
        // tail_1 gets exactly the same keyframes as tail_2 and tail_3, so the three segments bend
        // by the same amount at the same moment; only tail_tip follows a different, later curve.
        // The three lists are written out separately rather than shared, so a change to the tail
        // bend means editing all three identically.
        addWalkTail1Rotation(builder);
        // tail_2 gets the same rows as tail_1, for example (0.35868, 1.09391, 0) at 0 and
        // (-0.4848, -1.29855, 0) at 1.0. Nothing links the two lists, so they will drift apart if
        // only one is edited.
        addWalkTail2Rotation(builder);
        // tail_3 holds the same values found in tail_1 and tail_2. Its layout casts double
        // literals to float where those two use F literals, but the digits written are the same in
        // each row.
        addWalkTail3Rotation(builder);
        // Last tail segment, and the only one with its own curve. Its extremes come later than
        // tail_3's: tail_3's y is lowest at 1.0 (-1.29855), while the tip's lowest listed y is
        // -1.29765 at 1.15. Like the other segments, it has z fixed at 0 and a second half that is
        // the first half negated.
        addWalkTailTipRotation(builder);
        // Front left leg rotation, x only. At every time its list shares with front_shin_l and
        // front_paw_l, added two and three calls later, the three x values sum to 0. At t = 0 they
        // are 2.676, -14.676 and 12; at 1.75 they are -12.84976, 6.90249 and 5.94727. Editing one
        // of the three without the other two breaks that sum.
        addWalkFrontLegLRotation(builder);
        // Front left leg position. It rests at (0, -1.1, 0) from 0 to 0.25 and from 1.88333 to
        // 2.4, and moves in y and z in between. At each 0.05 step it equals the hind right leg's
        // position, so the front-left and hind-right diagonal pair follow one path together.
        addWalkFrontLegLPosition(builder);
        // Front left shin rotation, the middle link of the zero-sum chain with the leg and the
        // paw. For most of the cycle the paw holds at 12, so here the shin simply equals -12 minus
        // the leg value. The paw moves only between 1.716667 and 2.316667; in that window all
        // three values vary and only their total stays at 0.
        addWalkFrontShinLRotation(builder);
        // Front left paw rotation, the last link of the chain. It stays at 12 for most of the
        // cycle and moves only while the leg makes its quick drop and recovers.
        addWalkFrontPawLRotation(builder);
        // Hind left leg rotation, the hind right rotation moved 1.2 later. Its value at 0
        // (-3.64497) is the right leg's value at 1.2. Its hold at 14 from 1.5 to 2.2 matches the
        // right leg's hold from 0.3 to 1.016667.
        addWalkHindLegLRotation(builder);
        // Hind left leg position. Its rows are identical, time for time, to the front right leg
        // position added four calls later. The hind-left and front-right diagonal pair therefore
        // share one path, half a cycle (1.2) after the other diagonal pair.
        addWalkHindLegLPosition(builder);
        // Hind left shin rotation, the hind right shin moved by 1.2. With hind_leg_l and
        // hind_paw_l its x values again sum to 0. At t = 2.0 they are 14, -26 and 12.
        addWalkHindShinLRotation(builder);
        // Hind left paw rotation. It holds at 12 from 0 to 0.65 and again from 2.0 to 2.4. In
        // between it falls to about -2.5 by 1.85 and then climbs back to 12 within 0.15.
        addWalkHindPawLRotation(builder);
        // Front right leg rotation, the front left rotation moved by 1.2. It starts at the left
        // leg's held value of 14 and reaches 2.676, the left leg's start value, at 1.2. Its hold
        // at 14 runs from 0 to 0.3 and from 1.75 to 2.4, which join into one stretch across the
        // loop point.
        addWalkFrontLegRRotation(builder);
        // Front right leg position, with the same rows as the hind left leg position. It rests at
        // (0, -1.1, 0) in the middle of the cycle, while the front left leg rests at the two ends,
        // so the two front legs never move at the same time.
        addWalkFrontLegRPosition(builder);
        // Front right shin rotation. It holds at -26 at both ends of the cycle, from 0 to 0.333333
        // and from 1.75 to 2.4, while the left shin holds -26 in the middle, from 0.55 to
        // 1.533333.
        addWalkFrontShinRRotation(builder);
        // Front right paw rotation, which completes the zero-sum chain on that leg. At 0.6 the leg
        // is -14, the shin 18.92279 and the paw -4.92279, giving 0.
        addWalkFrontPawRRotation(builder);
        // Hind right leg rotation, the curve that the hind left channels are copied from. It holds
        // at 14 from 0.3 to 1.016667 and drops to -3.64497 at 1.2.
        addWalkHindLegRRotation(builder);
        // Hind right leg position, the curve that the front left position follows at each 0.05
        // step. It has finer 1/60 keys during the swing than any of the copies.
        addWalkHindLegRPosition(builder);
        // Hind right shin rotation, the middle link of the zero-sum chain on this leg and the
        // curve that hind_shin_l is copied from.
        addWalkHindShinRRotation(builder);
        // Hind right paw rotation, the last channel added. It completes the fourth leg chain, and
        // hind_paw_l is copied from it.
        addWalkHindPawRRotation(builder);
        // m_232282_ is called only after all 26 channels have been added, and its result goes
        // straight back to the WALK initialiser. The builder is not stored anywhere, so this
        // result is the only thing that leaves the method.
        return builder.m_232282_();
    }

    /**
     * Adds a body rotation channel of 49 keyframes, one every 0.05 from 0 to 2.4, all with the
     * same interpolation f_232229_. The x values follow -0.38·sin(2πt/1.2), so they repeat every
     * 1.2. The y values follow -0.5·sin(2πt/2.4) and z follows 0.65·sin(2πt/2.4), so each changes
     * sign between the first and second halves. At every row, y and z stay in the ratio -0.5 to
     * 0.65.
     */
    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        // Worked check: at t = 0.3, x = -0.38·sin(π/2) = -0.38, and at t = 0.05, x =
        // -0.38·sin(π/12) ≈ -0.09835, both as listed. For y at 1.8, -0.5·sin(3π/2) = 0.5. When
        // changing a size, recompute every row from the formula so that the curve stays smooth and
        // the rows at 0, 1.2 and 2.4 stay at (0, 0, 0).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.09835F, -0.06526F, 0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.19000F, -0.12941F, 0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.26870F, -0.19134F, 0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.32909F, -0.25000F, 0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.36705F, -0.30438F, 0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.38000F, -0.35355F, 0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.36705F, -0.39668F, 0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.32909F, -0.43301F, 0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.26870F, -0.46194F, 0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.19000F, -0.48296F, 0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.09835F, -0.49572F, 0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.00000F, -0.50000F, 0.65000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.09835F, -0.49572F, 0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.19000F, -0.48296F, 0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.26870F, -0.46194F, 0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.32909F, -0.43301F, 0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.36705F, -0.39668F, 0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.38000F, -0.35355F, 0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.36705F, -0.30438F, 0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(0.32909F, -0.25000F, 0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.26870F, -0.19134F, 0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.19000F, -0.12941F, 0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.09835F, -0.06526F, 0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.09835F, 0.06526F, -0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.19000F, 0.12941F, -0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.26870F, 0.19134F, -0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.32909F, 0.25000F, -0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.36705F, 0.30438F, -0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.38000F, 0.35355F, -0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.36705F, 0.39668F, -0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.32909F, 0.43301F, -0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.26870F, 0.46194F, -0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.19000F, 0.48296F, -0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.09835F, 0.49572F, -0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(0.00000F, 0.50000F, -0.65000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.09835F, 0.49572F, -0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(0.19000F, 0.48296F, -0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.26870F, 0.46194F, -0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(0.32909F, 0.43301F, -0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.36705F, 0.39668F, -0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(0.38000F, 0.35355F, -0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.36705F, 0.30438F, -0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.32909F, 0.25000F, -0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.26870F, 0.19134F, -0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.19000F, 0.12941F, -0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.09835F, 0.06526F, -0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the body's position channel, 49 rows every 0.05. Only y moves, and its values fit -0.35
     * + 0.19·cos(2πt/1.2). It is highest, at -0.16, at 0, 1.2 and 2.4, and lowest, at -0.54, at
     * 0.6 and 1.8. The first and last rows both hold -0.16, which keeps the loop closed.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        // Worked check: at t = 0.1, cos(π/6) ≈ 0.866, so y = -0.35 + 0.19 × 0.866 ≈ -0.18546, as
        // listed; at t = 0.3, cos(π/2) = 0, giving -0.35. The x and z columns are 0 in every row,
        // so any sideways or forward sway would have to be added here as new non-zero values.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00000F, -0.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253126_(0.00000F, -0.54000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253126_(0.00000F, -0.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253126_(0.00000F, -0.54000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253126_(0.00000F, -0.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the neck rotation channel, 49 rows every 0.05. It uses x = 0.4·sin(2πt/1.2), y =
     * 0.5·sin(2πt/2.4) and z = -0.3·sin(2πt/2.4). So x completes two waves per cycle, while y and
     * z complete one each and keep the ratio 0.5 to -0.3 at every row.
     */
    private static void addWalkNeckRotation(AnimationDefinition.Builder builder) {
        // At t = 0.6 the row is (0, 0.5, -0.3): x has just finished its first half-wave while y
        // and z are at their peaks. At 1.8, y and z reach -0.5 and 0.3. Example for x: at 0.15,
        // 0.4·sin(π/4) ≈ 0.28284, as listed.
        builder.m_232279_("neck",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.10353f, 0.06526f, -0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.2f, 0.12941f, -0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.28284f, 0.19134f, -0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.34641f, 0.25f, -0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.38637f, 0.30438f, -0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.4f, 0.35355f, -0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.38637f, 0.39668f, -0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.34641f, 0.43301f, -0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.28284f, 0.46194f, -0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.2f, 0.48296f, -0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.10353f, 0.49572f, -0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.5f, -0.3f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.65f, KeyframeAnimations.m_253186_(-0.10353f, 0.49572f, -0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.2f, 0.48296f, -0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.28284f, 0.46194f, -0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.34641f, 0.43301f, -0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.85f, KeyframeAnimations.m_253186_(-0.38637f, 0.39668f, -0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.4f, 0.35355f, -0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.95f, KeyframeAnimations.m_253186_(-0.38637f, 0.30438f, -0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.34641f, 0.25f, -0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.28284f, 0.19134f, -0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.2f, 0.12941f, -0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.10353f, 0.06526f, -0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.10353f, -0.06526f, 0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.2f, -0.12941f, 0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.28284f, -0.19134f, 0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.34641f, -0.25f, 0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.45f, KeyframeAnimations.m_253186_(0.38637f, -0.30438f, 0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.4f, -0.35355f, 0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.55f, KeyframeAnimations.m_253186_(0.38637f, -0.39668f, 0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.34641f, -0.43301f, 0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.28284f, -0.46194f, 0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.2f, -0.48296f, 0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.10353f, -0.49572f, 0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -0.5f, 0.3f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.85f, KeyframeAnimations.m_253186_(-0.10353f, -0.49572f, 0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.2f, -0.48296f, 0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.95f, KeyframeAnimations.m_253186_(-0.28284f, -0.46194f, 0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.34641f, -0.43301f, 0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.05f, KeyframeAnimations.m_253186_(-0.38637f, -0.39668f, 0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.4f, -0.35355f, 0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.15f, KeyframeAnimations.m_253186_(-0.38637f, -0.30438f, 0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.34641f, -0.25f, 0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.28284f, -0.19134f, 0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.2f, -0.12941f, 0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.35f, KeyframeAnimations.m_253186_(-0.10353f, -0.06526f, 0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Adds the head rotation channel, 49 rows every 0.05. x is -0.2·sin(2πt/1.2) and z is 0 in
     * every row. y makes a single wave per cycle of size about 0.6 that starts part-way through:
     * it begins at -0.17731, reaches its most negative value near 0.5 (-0.59956) and its most
     * positive near 1.7 (0.59956).
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        // Each y value in the second half is the value 1.2 earlier with the sign flipped: -0.5732
        // at 0.6 pairs with 0.5732 at 1.8, and -0.17731 at 0 pairs with 0.17731 at 1.2. That is
        // what makes the row at 2.4 equal the row at 0. y crosses zero between 1.05 (-0.05554) and
        // 1.1 (0.02292), not at a listed key.
        builder.m_232279_("head",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -0.17731f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.05176f, -0.25061f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.1f, -0.31963f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.15f, KeyframeAnimations.m_253186_(-0.14142f, -0.38317f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.1732f, -0.44016f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.19318f, -0.48961f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.2f, -0.53069f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.19318f, -0.56269f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.1732f, -0.58506f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.45f, KeyframeAnimations.m_253186_(-0.14142f, -0.59742f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.1f, -0.59956f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.55f, KeyframeAnimations.m_253186_(-0.05176f, -0.59144f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.5732f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.05176f, -0.54515f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.1f, -0.50778f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.14142f, -0.46171f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.1732f, -0.40775f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.19318f, -0.34681f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.2f, -0.27994f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.19318f, -0.20827f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.1732f, -0.13304f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.14142f, -0.05554f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.1f, 0.02292f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.05176f, 0.10098f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.17731f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.05176f, 0.25061f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.1f, 0.31963f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.35f, KeyframeAnimations.m_253186_(-0.14142f, 0.38317f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.1732f, 0.44016f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.45f, KeyframeAnimations.m_253186_(-0.19318f, 0.48961f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.2f, 0.53069f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.55f, KeyframeAnimations.m_253186_(-0.19318f, 0.56269f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.1732f, 0.58506f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.14142f, 0.59742f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.1f, 0.59956f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.05176f, 0.59144f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.5732f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.05176f, 0.54515f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.1f, 0.50778f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.95f, KeyframeAnimations.m_253186_(0.14142f, 0.46171f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.1732f, 0.40775f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.05f, KeyframeAnimations.m_253186_(0.19318f, 0.34681f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.2f, 0.27994f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.15f, KeyframeAnimations.m_253186_(0.19318f, 0.20827f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.1732f, 0.13304f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.14142f, 0.05554f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.1f, -0.02292f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.35f, KeyframeAnimations.m_253186_(0.05176f, -0.10098f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, -0.17731f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Adds the left whisker rotation, 49 rows every 0.05. Each axis follows one sine per cycle: x
     * = -1.1·sin(2πt/2.4), y = -0.7·sin(2πt/2.4) and z = 0.5·sin(2πt/2.4). The three axes keep the
     * same ratio in every row and are all zero together at 0, 1.2 and 2.4.
     */
    private static void addWalkWhiskerLRotation(AnimationDefinition.Builder builder) {
        // Worked check: at t = 0.3, sin(π/4) ≈ 0.7071 gives x ≈ -0.77782, y ≈ -0.49497 and z ≈
        // 0.35355, as in that row. At 0.6 the values reach their full size of -1.1, -0.7 and 0.5.
        // To change the whisker's reach, scale all three columns together to keep their ratio.
        builder.m_232279_("whisker_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.14358F, -0.09137F, 0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.2847F, -0.18117F, 0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.42095F, -0.26788F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.55F, -0.35F, 0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.66964F, -0.42613F, 0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.77782F, -0.49497F, 0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.87269F, -0.55535F, 0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.95263F, -0.60622F, 0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.01627F, -0.64672F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.06252F, -0.67615F, 0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.09059F, -0.69401F, 0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.1F, -0.7F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.09059F, -0.69401F, 0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.06252F, -0.67615F, 0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.01627F, -0.64672F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.95263F, -0.60622F, 0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.87269F, -0.55535F, 0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.77782F, -0.49497F, 0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.66964F, -0.42613F, 0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.55F, -0.35F, 0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.42095F, -0.26788F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.2847F, -0.18117F, 0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.14358F, -0.09137F, 0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.14358F, 0.09137F, -0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.2847F, 0.18117F, -0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.42095F, 0.26788F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.55F, 0.35F, -0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.66964F, 0.42613F, -0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.77782F, 0.49497F, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.87269F, 0.55535F, -0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.95263F, 0.60622F, -0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.01627F, 0.64672F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.06252F, 0.67615F, -0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.09059F, 0.69401F, -0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.1F, 0.7F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.09059F, 0.69401F, -0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.06252F, 0.67615F, -0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.01627F, 0.64672F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.95263F, 0.60622F, -0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.87269F, 0.55535F, -0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.77782F, 0.49497F, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.66964F, 0.42613F, -0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.55F, 0.35F, -0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.42095F, 0.26788F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.2847F, 0.18117F, -0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.14358F, 0.09137F, -0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the right whisker rotation, using the left whisker's sizes with x of the same sign and
     * y and z of the opposite sign, row for row. It has the same 49 times every 0.05 and the same
     * interpolation.
     */
    private static void addWalkWhiskerRRotation(AnimationDefinition.Builder builder) {
        // Example: at 1.5 the left whisker row is (0.77782, 0.49497, -0.35355) and this row is
        // (0.77782, -0.49497, 0.35355). At 0, 1.2 and 2.4 both whiskers sit at (0, 0, 0), so the
        // mirroring adds no offset at the loop point.
        builder.m_232279_("whisker_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.14358F, 0.09137F, -0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.2847F, 0.18117F, -0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.42095F, 0.26788F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.55F, 0.35F, -0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.66964F, 0.42613F, -0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.77782F, 0.49497F, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.87269F, 0.55535F, -0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.95263F, 0.60622F, -0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.01627F, 0.64672F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.06252F, 0.67615F, -0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.09059F, 0.69401F, -0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.1F, 0.7F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.09059F, 0.69401F, -0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.06252F, 0.67615F, -0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.01627F, 0.64672F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.95263F, 0.60622F, -0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.87269F, 0.55535F, -0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.77782F, 0.49497F, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.66964F, 0.42613F, -0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.55F, 0.35F, -0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.42095F, 0.26788F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.2847F, 0.18117F, -0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.14358F, 0.09137F, -0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.14358F, -0.09137F, 0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.2847F, -0.18117F, 0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.42095F, -0.26788F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.55F, -0.35F, 0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.66964F, -0.42613F, 0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.77782F, -0.49497F, 0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.87269F, -0.55535F, 0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.95263F, -0.60622F, 0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.01627F, -0.64672F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.06252F, -0.67615F, 0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.09059F, -0.69401F, 0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.1F, -0.7F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.09059F, -0.69401F, 0.49572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.06252F, -0.67615F, 0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.01627F, -0.64672F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.95263F, -0.60622F, 0.43301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.87269F, -0.55535F, 0.39668F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.77782F, -0.49497F, 0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.66964F, -0.42613F, 0.30438F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.55F, -0.35F, 0.25F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.42095F, -0.26788F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.2847F, -0.18117F, 0.12941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.14358F, -0.09137F, 0.06526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the tail_3 rotation, 49 rows every 0.05. x swings between about 0.5 and -0.5, y between
     * about 1.3 and -1.3, and z stays 0. Each row from 1.2 onward is the row 1.2 earlier with both
     * signs flipped, which returns the channel to its start value at 2.4.
     */
    private static void addWalkTail3Rotation(AnimationDefinition.Builder builder) {
        // Example: the row at 0 is (0.35868, 1.09391, 0) and the row at 1.2 is (-0.35868,
        // -1.09391, 0). x crosses zero between 0.3 (0.0073) and 0.35 (-0.05802), while y crosses
        // between 0.35 (0.10869) and 0.4 (-0.06133), so the two axes are close but not in step.
        // The (float) casts only turn each double literal into the float argument.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float)0.35868, (float)1.09391, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_((float)0.31014, (float)0.99287, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_((float)0.2563, (float)0.87484, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_((float)0.19807, (float)0.74185, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_((float)0.13645, (float)0.59616, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_((float)0.07249, (float)0.44027, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_((float)0.0073, (float)0.27685, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_((float)-0.05802, (float)0.10869, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float)-0.12234, (float)-0.06133, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_((float)-0.18458, (float)-0.2303, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_((float)-0.24365, (float)-0.39533, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)-0.29856, (float)-0.5536, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_((float)-0.34835, (float)-0.70239, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_((float)-0.39219, (float)-0.83917, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_((float)-0.42932, (float)-0.96159, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_((float)-0.4591, (float)-1.06755, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_((float)-0.48102, (float)-1.15525, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_((float)-0.49472, (float)-1.22318, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_((float)-0.49995, (float)-1.27018, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_((float)-0.49662, (float)-1.29545, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_((float)-0.4848, (float)-1.29855, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_((float)-0.46468, (float)-1.27944, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_((float)-0.43662, (float)-1.23843, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_((float)-0.40108, (float)-1.17623, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_((float)-0.35868, (float)-1.09391, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_((float)-0.31014, (float)-0.99287, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_((float)-0.2563, (float)-0.87484, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_((float)-0.19807, (float)-0.74185, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_((float)-0.13645, (float)-0.59616, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_((float)-0.07249, (float)-0.44027, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_((float)-0.0073, (float)-0.27685, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_((float)0.05802, (float)-0.10869, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_((float)0.12234, (float)0.06133, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_((float)0.18458, (float)0.2303, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_((float)0.24365, (float)0.39533, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_((float)0.29856, (float)0.5536, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_((float)0.34835, (float)0.70239, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_((float)0.39219, (float)0.83917, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_((float)0.42932, (float)0.96159, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_((float)0.4591, (float)1.06755, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_((float)0.48102, (float)1.15525, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_((float)0.49472, (float)1.22318, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float)0.49995, (float)1.27018, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_((float)0.49662, (float)1.29545, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_((float)0.4848, (float)1.29855, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_((float)0.46468, (float)1.27944, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_((float)0.43662, (float)1.23843, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_((float)0.40108, (float)1.17623, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_((float)0.35868, (float)1.09391, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the tail_tip rotation, laid out like tail_3: 49 rows every 0.05, x within about ±0.5, y
     * within about ±1.3, z fixed at 0, and a second half that is the first half negated. Only the
     * timing of the wave differs from the other tail segments.
     */
    private static void addWalkTailTipRotation(AnimationDefinition.Builder builder) {
        // Example of the later timing: tail_3's x crosses zero near 0.3, while the tip's x crosses
        // between 0.45 (0.01095) and 0.5 (-0.05439). The tip's y crosses between 0.55 (0.07809)
        // and 0.6 (-0.09196), against 0.35 to 0.4 for tail_3. The start row (0.46602, 1.29674, 0)
        // is matched by (-0.46602, -1.29674, 0) at 1.2.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float)0.46602, (float)1.29674, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_((float)0.43838, (float)1.27365, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_((float)0.40325, (float)1.22876, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_((float)0.36121, (float)1.16284, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_((float)0.313, (float)1.07703, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_((float)0.25942, (float)0.97279, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_((float)0.20141, (float)0.85191, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_((float)0.13996, (float)0.71645, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float)0.0761, (float)0.56873, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_((float)0.01095, (float)0.41128, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_((float)-0.05439, (float)0.2468, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)-0.1188, (float)0.07809, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_((float)-0.18118, (float)-0.09196, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_((float)-0.24046, (float)-0.26043, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_((float)-0.29562, (float)-0.42445, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_((float)-0.34573, (float)-0.5812, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_((float)-0.38992, (float)-0.72801, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_((float)-0.42743, (float)-0.86236, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_((float)-0.45764, (float)-0.98196, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_((float)-0.48001, (float)-1.08476, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_((float)-0.49417, (float)-1.16899, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_((float)-0.49988, (float)-1.23323, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_((float)-0.49703, (float)-1.27636, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_((float)-0.48568, (float)-1.29765, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_((float)-0.46602, (float)-1.29674, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_((float)-0.43838, (float)-1.27365, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_((float)-0.40325, (float)-1.22876, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_((float)-0.36121, (float)-1.16284, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_((float)-0.313, (float)-1.07703, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_((float)-0.25942, (float)-0.97279, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_((float)-0.20141, (float)-0.85191, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_((float)-0.13996, (float)-0.71645, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_((float)-0.0761, (float)-0.56873, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_((float)-0.01095, (float)-0.41128, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_((float)0.05439, (float)-0.2468, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_((float)0.1188, (float)-0.07809, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_((float)0.18118, (float)0.09196, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_((float)0.24046, (float)0.26043, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_((float)0.29562, (float)0.42445, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_((float)0.34573, (float)0.5812, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_((float)0.38992, (float)0.72801, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_((float)0.42743, (float)0.86236, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float)0.45764, (float)0.98196, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_((float)0.48001, (float)1.08476, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_((float)0.49417, (float)1.16899, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_((float)0.49988, (float)1.23323, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_((float)0.49703, (float)1.27636, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_((float)0.48568, (float)1.29765, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_((float)0.46602, (float)1.29674, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Builds the keyframe rotation track for the front left leg during the walk cycle.
     */
    private static void addWalkFrontLegLRotation(AnimationDefinition.Builder walk) {
        // Only x changes. It rises from 2.676 at 0 to 14 by 0.55, holds 14 until 1.533333, drops
        // to -14 by 1.766667, holds until 1.916667, then climbs back to 2.676 at 2.4. The drop
        // covers 28 units in about 0.23, so it is keyed every 1/60 (1.616667, 1.633333 and so on),
        // while the slow parts use 0.05 steps. The keys at 0.533333 and 1.916667 mark where a hold
        // begins or ends.
        walk
            .m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                    new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.05F, KeyframeAnimations.m_253186_(3.85891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.00253F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.15F, KeyframeAnimations.m_253186_(6.11193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2F, KeyframeAnimations.m_253186_(7.19121F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.25F, KeyframeAnimations.m_253186_(8.24377F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3F, KeyframeAnimations.m_253186_(9.27243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.35F, KeyframeAnimations.m_253186_(10.2796F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4F, KeyframeAnimations.m_253186_(11.26732F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.45F, KeyframeAnimations.m_253186_(12.23738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5F, KeyframeAnimations.m_253186_(13.19131F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.533333F, KeyframeAnimations.m_253186_(13.81898F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.55F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.65F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.85F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.95F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.35F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.533333F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.55F, KeyframeAnimations.m_253186_(13.74882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6F, KeyframeAnimations.m_253186_(9.5032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.616667F, KeyframeAnimations.m_253186_(7.98928F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.633333F, KeyframeAnimations.m_253186_(6.35606F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.65F, KeyframeAnimations.m_253186_(4.55797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.666667F, KeyframeAnimations.m_253186_(2.55078F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.683333F, KeyframeAnimations.m_253186_(0.29165F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.26466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.716667F, KeyframeAnimations.m_253186_(-5.17897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.733333F, KeyframeAnimations.m_253186_(-8.57188F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.75F, KeyframeAnimations.m_253186_(-12.84976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.766667F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.85F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.916667F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.933333F, KeyframeAnimations.m_253186_(-13.66876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.95F, KeyframeAnimations.m_253186_(-12.50039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.966667F, KeyframeAnimations.m_253186_(-11.49924F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0F, KeyframeAnimations.m_253186_(-9.78932F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.05F, KeyframeAnimations.m_253186_(-7.64545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.79639F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.15F, KeyframeAnimations.m_253186_(-4.13564F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.60837F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.25F, KeyframeAnimations.m_253186_(-1.1819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.1651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.44746F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

// Helper methods that add rotation channels for the left front shin and the left front paw
// to a walk animation builder.
	private static void addWalkFrontShinLRotation(AnimationDefinition.Builder builder) {
		// From 0 to 1.733333, each shin value is -12 minus the leg value at the same time: at 0.5,
		// -12 - 13.19131 = -25.19131, and at 1.7, -12 - (-2.26466) = -9.73534. From 1.75 the paw
		// moves too, so only the three-way sum stays fixed. At 1.883333 the shin is 18.91186 and
		// the paw -4.91186 while the leg holds -14, which still totals 0.
		builder.m_232279_("front_shin_l",
				new AnimationChannel(AnimationChannel.Targets.f_232251_,
						new Keyframe(0.0F, KeyframeAnimations.m_253186_(-14.6760F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.0500F, KeyframeAnimations.m_253186_(-15.85891F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.1000F, KeyframeAnimations.m_253186_(-17.00253F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.1500F, KeyframeAnimations.m_253186_(-18.11193F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-19.19121F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-20.24377F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-21.27243F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-22.2796F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-23.26732F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-24.23738F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-25.19131F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-25.81897F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.6500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.7000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.7500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.8000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.8500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.9000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.9500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.0000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.0500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.1000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.1500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.2000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.2500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.3000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.3500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.4000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.4500F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.5000F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.533333F, KeyframeAnimations.m_253186_(-26.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.5500F, KeyframeAnimations.m_253186_(-25.74882F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.6000F, KeyframeAnimations.m_253186_(-21.5032F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.616667F, KeyframeAnimations.m_253186_(-19.98928F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.633333F, KeyframeAnimations.m_253186_(-18.35606F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.6500F, KeyframeAnimations.m_253186_(-16.55797F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.666667F, KeyframeAnimations.m_253186_(-14.55078F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.683333F, KeyframeAnimations.m_253186_(-12.29165F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.7000F, KeyframeAnimations.m_253186_(-9.73534F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.716667F, KeyframeAnimations.m_253186_(-6.82103F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.733333F, KeyframeAnimations.m_253186_(-2.14965F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.7500F, KeyframeAnimations.m_253186_(6.90249F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.766667F, KeyframeAnimations.m_253186_(18.91284F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.8000F, KeyframeAnimations.m_253186_(18.92279F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.8500F, KeyframeAnimations.m_253186_(18.91627F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.883333F, KeyframeAnimations.m_253186_(18.91186F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.9000F, KeyframeAnimations.m_253186_(18.70402F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.916667F, KeyframeAnimations.m_253186_(13.54586F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.933333F, KeyframeAnimations.m_253186_(10.86389F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.9500F, KeyframeAnimations.m_253186_(8.7880F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.966667F, KeyframeAnimations.m_253186_(7.03227F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.983333F, KeyframeAnimations.m_253186_(5.48307F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.0000F, KeyframeAnimations.m_253186_(4.08139F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.016667F, KeyframeAnimations.m_253186_(2.79191F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.0500F, KeyframeAnimations.m_253186_(0.46417F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1000F,
								KeyframeAnimations.m_253186_(-2.58423F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.1500F, KeyframeAnimations.m_253186_(-5.26729F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.2000F, KeyframeAnimations.m_253186_(-7.68982F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.2500F, KeyframeAnimations.m_253186_(-9.91424F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.3000F, KeyframeAnimations.m_253186_(-11.98127F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.316667F, KeyframeAnimations.m_253186_(-12.59913F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.3500F, KeyframeAnimations.m_253186_(-13.44746F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.4000F, KeyframeAnimations.m_253186_(-14.6760F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_)));
	}

	/**
	 * Adds the front left paw rotation, x only. It holds at 12 until 1.716667 and again from
	 * 2.316667 to 2.4. It moves only inside the window where the leg drops to -14 and recovers,
	 * taking up whatever the leg and shin leave over.
	 */
	private static void addWalkFrontPawLRotation(AnimationDefinition.Builder builder) {
		// Worked check of the chain: at 2.1 the leg is -5.79639, the shin -2.58423 and the paw
		// 8.38061, a total of about 0. At 1.766667 the paw is -4.91284, against the shin's
		// 18.91284 and the leg's -14. The sharpest change, from 10.72153 at 1.733333 to -4.91284
		// at 1.766667, takes two 1/60 steps.
		builder.m_232279_("front_paw_l",
				new AnimationChannel(AnimationChannel.Targets.f_232251_,
						new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.0500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.1000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.1500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.2000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.2500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.3000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.3500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.4000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.4500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.5000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.5500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.6000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.6500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.7000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.7500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.8000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.8500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.9000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(0.9500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.0000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.0500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.1000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.1500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.2000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.2500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.3000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.3500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.4000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.4500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.5000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.5500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.6000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.6500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.7000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.716667F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.733333F, KeyframeAnimations.m_253186_(10.72153F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.7500F, KeyframeAnimations.m_253186_(5.94727F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.766667F, KeyframeAnimations.m_253186_(-4.91284F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.8000F, KeyframeAnimations.m_253186_(-4.92279F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.8500F, KeyframeAnimations.m_253186_(-4.91627F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.883333F, KeyframeAnimations.m_253186_(-4.91186F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.9000F, KeyframeAnimations.m_253186_(-4.70402F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.916667F, KeyframeAnimations.m_253186_(0.45414F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.933333F, KeyframeAnimations.m_253186_(2.80487F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.9500F, KeyframeAnimations.m_253186_(3.71239F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(1.966667F, KeyframeAnimations.m_253186_(4.46697F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.0000F, KeyframeAnimations.m_253186_(5.70793F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.0500F, KeyframeAnimations.m_253186_(7.18128F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.1000F, KeyframeAnimations.m_253186_(8.38061F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.1500F, KeyframeAnimations.m_253186_(9.40293F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.2000F, KeyframeAnimations.m_253186_(10.29819F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.2500F, KeyframeAnimations.m_253186_(11.09614F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.3000F, KeyframeAnimations.m_253186_(11.81618F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.316667F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.3500F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_),
						new Keyframe(2.4000F, KeyframeAnimations.m_253186_(12.0000F, 0.0F, 0.0F),
								AnimationChannel.Interpolations.f_232229_)));
	}

    /**
     * Adds the front right shin rotation, the front left shin with every time moved by 1.2 and
     * wrapped past 2.4. Its -26 hold covers 0 to 0.333333 and 1.75 to 2.4, which join into one
     * hold across the loop point.
     */
    private static void addWalkFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Example: the left shin's -25.74882 at 1.55 appears here at 0.35, and its 18.91284 at
        // 1.766667 appears at 0.566667. With the right leg and paw the chain still sums to 0: at
        // 0.4, 9.5032 - 21.5032 + 12 = 0, and at 1.2, 2.676 - 14.676 + 12 = 0.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-25.74882F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.40F, KeyframeAnimations.m_253186_(-21.50320F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.416667F, KeyframeAnimations.m_253186_(-19.98928F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-18.35606F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-16.55797F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-14.55078F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.483333F, KeyframeAnimations.m_253186_(-12.29165F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50F, KeyframeAnimations.m_253186_(-9.73534F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.516667F, KeyframeAnimations.m_253186_(-6.82103F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-2.14965F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(6.90249F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(18.91284F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60F, KeyframeAnimations.m_253186_(18.92279F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(18.91627F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.683333F, KeyframeAnimations.m_253186_(18.91186F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70F, KeyframeAnimations.m_253186_(18.70402F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.716667F, KeyframeAnimations.m_253186_(13.54586F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333F, KeyframeAnimations.m_253186_(10.86389F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(8.78800F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.766667F, KeyframeAnimations.m_253186_(7.03227F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.783333F, KeyframeAnimations.m_253186_(5.48307F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.80F, KeyframeAnimations.m_253186_(4.08139F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.816667F, KeyframeAnimations.m_253186_(2.79191F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.46417F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.90F, KeyframeAnimations.m_253186_(-2.58423F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-5.26729F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.00F, KeyframeAnimations.m_253186_(-7.68982F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-9.91424F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.10F, KeyframeAnimations.m_253186_(-11.98127F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.116667F, KeyframeAnimations.m_253186_(-12.59913F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-13.44746F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20F, KeyframeAnimations.m_253186_(-14.67600F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-15.85891F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.30F, KeyframeAnimations.m_253186_(-17.00253F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(-18.11193F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.40F, KeyframeAnimations.m_253186_(-19.19121F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(-20.24377F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.50F, KeyframeAnimations.m_253186_(-21.27243F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(-22.27960F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.60F, KeyframeAnimations.m_253186_(-23.26732F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-24.23738F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.70F, KeyframeAnimations.m_253186_(-25.19131F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.733333F, KeyframeAnimations.m_253186_(-25.81897F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.80F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.90F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.00F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.10F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.30F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.40F, KeyframeAnimations.m_253186_(-26.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the front right paw rotation, x only. It holds at 12 from 0 to 0.516667 and again from
     * 1.116667 to 2.4, and moves only in between, while the right leg drops and recovers.
     */
    private static void addWalkFrontPawRRotation(AnimationDefinition.Builder builder) {
        // Example: at 0.566667 the value is -4.91284, the same value the left paw takes at
        // 1.766667, exactly 1.2 later. Its fastest change, from 10.72153 at 0.533333 to -4.91284
        // at 0.566667, takes two 1/60 steps, matching the left paw's timing.
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.40F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.516667F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(10.72153F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(5.94727F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-4.91284F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60F, KeyframeAnimations.m_253186_(-4.92279F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(-4.91627F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.683333F, KeyframeAnimations.m_253186_(-4.91186F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70F, KeyframeAnimations.m_253186_(-4.70402F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.716667F, KeyframeAnimations.m_253186_(0.45414F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333F, KeyframeAnimations.m_253186_(2.80487F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(3.71239F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.766667F, KeyframeAnimations.m_253186_(4.46697F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.80F, KeyframeAnimations.m_253186_(5.70793F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(7.18128F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.90F, KeyframeAnimations.m_253186_(8.38061F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(9.40293F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.00F, KeyframeAnimations.m_253186_(10.29819F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(11.09614F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.10F, KeyframeAnimations.m_253186_(11.81618F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.116667F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.30F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.40F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.50F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.60F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.70F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.80F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.90F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.00F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.10F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.30F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.40F, KeyframeAnimations.m_253186_(12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Walk-cycle keyframes, added channel by channel to a builder the caller supplies. Both channels
 * span 0.0 to 2.4 and end on the value they start with, so a looped playback shows no jump at the
 * seam. Any retiming must keep the last keyframe at the cycle length and equal to the first. The
 * two channels share one timeline, so an edit to one phase usually needs a matching edit in the
 * other. The position channel moves while the first channel is held, and it rests over the start
 * and end of the cycle while the first channel is still changing.
 */
    // Hind right leg rotation keyframes of the walk cycle
    private static void addWalkHindLegRRotation(Builder builder) {
        // Only x changes. It climbs from 11.37487 to 14 by 0.3, holds until 1.016667, falls to
        // -3.64497 at 1.2 using 1/60 steps, then climbs about 0.55 to 0.7 per 0.05 back to
        // 11.37487 at 2.4. With hind_shin_r and hind_paw_r the three x values sum to 0 at shared
        // times: at 1.2, -3.64497 - 8.35503 + 12 = 0, and at 0.3, 14 - 13.97975 - 0.02025 = 0.
        builder.m_232279_("hind_leg_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(11.37487f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(11.90871f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(12.43383f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_(12.95007f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(13.45731f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(13.95543f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.016667f, KeyframeAnimations.m_253186_(14.0f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.033333f, KeyframeAnimations.m_253186_(12.87071f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(10.31891f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.066667f, KeyframeAnimations.m_253186_(7.85346f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.083333f, KeyframeAnimations.m_253186_(5.51286f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(3.33773f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.116667f, KeyframeAnimations.m_253186_(1.37264f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.133333f, KeyframeAnimations.m_253186_(-0.33428f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(-1.7334f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.166667f, KeyframeAnimations.m_253186_(-2.7772f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.183333f, KeyframeAnimations.m_253186_(-3.42458f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-3.64497f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_(-2.95026f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-2.26025f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(-1.57511f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.89502f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_(-0.22015f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.44932f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_(1.11321f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.77134f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_(2.42352f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(3.06959f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_(3.70936f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(4.34265f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_(4.96929f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(5.5891f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_(6.20192f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(6.80756f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_(7.40587f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(7.99667f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(8.5798f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(9.1551f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_(9.72241f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(10.28157f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_(10.83245f, 0.0f, 0.0f), Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(11.37487f, 0.0f, 0.0f), Interpolations.f_232229_)}));
    }

    // Hind right leg position keyframes of the walk cycle
    private static void addWalkHindLegRPosition(Builder builder) {
        // Only y and z move; x is 0 in every row. The leg rests at (0, -1.1, 0) from 0 to 0.25 and
        // from 1.883333 to 2.4. Between those rests, y rises while z grows to 1.07332 at 0.783333.
        // Then y peaks at 0.90167 at 0.933333 while z falls to -0.81638 at 1.033333, after which
        // both ease back toward the rest values.
        builder.m_232279_("hind_leg_r", new AnimationChannel(Targets.f_232250_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, -1.08544f, 0.05356f), Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, -1.06891f, 0.1115f), Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, -1.05184f, 0.16844f), Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.0f, -1.03424f, 0.22437f), Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, -1.01613f, 0.27929f), Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.0f, -0.99753f, 0.33317f), Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, -0.97846f, 0.38601f), Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, -0.95895f, 0.4378f), Interpolations.f_232229_), new Keyframe(0.683333f, KeyframeAnimations.m_253126_(0.0f, -0.94741f, 0.47002f), Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, -0.93358f, 0.51884f), Interpolations.f_232229_), new Keyframe(0.716667f, KeyframeAnimations.m_253126_(0.0f, -0.91043f, 0.60389f), Interpolations.f_232229_), new Keyframe(0.733333f, KeyframeAnimations.m_253126_(0.0f, -0.88186f, 0.71629f), Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.0f, -0.85238f, 0.84462f), Interpolations.f_232229_), new Keyframe(0.766667f, KeyframeAnimations.m_253126_(0.0f, -0.82625f, 0.97642f), Interpolations.f_232229_), new Keyframe(0.783333f, KeyframeAnimations.m_253126_(0.0f, -0.77632f, 1.07332f), Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, -0.51189f, 0.97378f), Interpolations.f_232229_), new Keyframe(0.816667f, KeyframeAnimations.m_253126_(0.0f, -0.24493f, 0.865f), Interpolations.f_232229_), new Keyframe(0.833333f, KeyframeAnimations.m_253126_(0.0f, 0.01408f, 0.74811f), Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.0f, 0.25498f, 0.62425f), Interpolations.f_232229_), new Keyframe(0.866667f, KeyframeAnimations.m_253126_(0.0f, 0.46834f, 0.49454f), Interpolations.f_232229_), new Keyframe(0.883333f, KeyframeAnimations.m_253126_(0.0f, 0.64578f, 0.36013f), Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 0.78035f, 0.22213f), Interpolations.f_232229_), new Keyframe(0.916667f, KeyframeAnimations.m_253126_(0.0f, 0.86678f, 0.0817f), Interpolations.f_232229_), new Keyframe(0.933333f, KeyframeAnimations.m_253126_(0.0f, 0.90167f, -0.06005f), Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.0f, 0.88366f, -0.20199f), Interpolations.f_232229_), new Keyframe(0.966667f, KeyframeAnimations.m_253126_(0.0f, 0.81345f, -0.34297f), Interpolations.f_232229_), new Keyframe(0.983333f, KeyframeAnimations.m_253126_(0.0f, 0.6938f, -0.48187f), Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, 0.52939f, -0.61755f), Interpolations.f_232229_), new Keyframe(1.016667f, KeyframeAnimations.m_253126_(0.0f, 0.32668f, -0.74889f), Interpolations.f_232229_), new Keyframe(1.033333f, KeyframeAnimations.m_253126_(0.0f, 0.1886f, -0.81638f), Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, 0.14461f, -0.79692f), Interpolations.f_232229_), new Keyframe(1.066667f, KeyframeAnimations.m_253126_(0.0f, 0.0762f, -0.76565f), Interpolations.f_232229_), new Keyframe(1.083333f, KeyframeAnimations.m_253126_(0.0f, -0.00889f, -0.72501f), Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -0.10256f, -0.67794f), Interpolations.f_232229_), new Keyframe(1.133333f, KeyframeAnimations.m_253126_(0.0f, -0.28487f, -0.5791f), Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, -0.35998f, -0.53547f), Interpolations.f_232229_), new Keyframe(1.166667f, KeyframeAnimations.m_253126_(0.0f, -0.41721f, -0.50104f), Interpolations.f_232229_), new Keyframe(1.183333f, KeyframeAnimations.m_253126_(0.0f, -0.45288f, -0.47905f), Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253126_(0.0f, -0.46494f, -0.47152f), Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253126_(0.0f, -0.51057f, -0.4426f), Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253126_(0.0f, -0.5565f, -0.41279f), Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.0f, -0.60271f, -0.38206f), Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253126_(0.0f, -0.64915f, -0.35043f), Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253126_(0.0f, -0.69581f, -0.31787f), Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253126_(0.0f, -0.74264f, -0.28439f), Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253126_(0.0f, -0.78961f, -0.24997f), Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253126_(0.0f, -0.8367f, -0.21462f), Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253126_(0.0f, -0.88387f, -0.17832f), Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253126_(0.0f, -0.93108f, -0.14108f), Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253126_(0.0f, -0.97831f, -0.1029f), Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, -1.02551f, -0.06377f), Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253126_(0.0f, -1.07267f, -0.0237f), Interpolations.f_232229_), new Keyframe(1.883333f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253126_(0.0f, -1.1f, 0.0f), Interpolations.f_232229_)}));
    }

// Walk-cycle animation tracks for the Xuanyuan Longgui model.
    // Adds the right hind lower-leg rotation channel used by the walk loop.
    private static void addWalkHindShinRRotation(AnimationDefinition.Builder builder) {
        // Only x changes. It rises slowly from -15.61087 to -11.35538 at 0.666667, falls to -26 by
        // 0.783333 and holds until 1.016667, climbs to -8.35503 at 1.2, then drifts back. Each row
        // balances the leg and the paw: at 0.75 the leg is 14 and the paw 5.51522, and 14 -
        // 19.51522 + 5.51522 = 0.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-15.61087F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-15.37141F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-15.11896F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-14.85356F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-14.57521F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-14.28394F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-13.97975F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-13.66266F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-13.33267F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-12.98981F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.63407F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-12.26547F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-11.88401F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-11.48968F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-11.35538F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.683333F, KeyframeAnimations.m_253186_(-11.5043F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.46988F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667F, KeyframeAnimations.m_253186_(-14.19409F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-16.58272F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-19.51522F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-22.85568F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.783333F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.016667F, KeyframeAnimations.m_253186_(-26F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.033333F, KeyframeAnimations.m_253186_(-24.87071F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-22.31891F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.066667F, KeyframeAnimations.m_253186_(-19.85346F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.083333F, KeyframeAnimations.m_253186_(-17.51285F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-15.33773F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.116667F, KeyframeAnimations.m_253186_(-13.37264F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.133333F, KeyframeAnimations.m_253186_(-11.66572F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-10.2666F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.166667F, KeyframeAnimations.m_253186_(-9.22279F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.183333F, KeyframeAnimations.m_253186_(-8.57542F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-8.35503F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-9.04974F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-9.73975F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-10.42489F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-11.10498F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-11.77985F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-12.44932F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-13.11321F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-13.77134F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-14.42352F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-15.06959F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-15.70936F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-16.34265F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-16.96929F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.883333F, KeyframeAnimations.m_253186_(-17.32151F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-17.28816F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-17.17936F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-17.05743F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-16.92237F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-16.77421F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-16.61296F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-16.43863F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-16.25124F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-16.05081F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-15.83734F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-15.61087F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    // Adds the right hind paw rotation channel used by the walk loop.
    private static void addWalkHindPawRRotation(AnimationDefinition.Builder builder) {
        // The paw dips slightly below 0 (lowest -2.64462 at 0.666667), jumps to 12 by 0.783333 and
        // holds until 1.85, then falls steadily to 4.236 at 2.4. Its hold lines up with the shin's
        // -26 hold and the leg's 14: at 0.9 the three values are 14, -26 and 12.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.236F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(3.46269F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.68514F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.90349F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.1179F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.32851F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.02025F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.33734F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.66733F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.01019F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.36593F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.73453F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.11599F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-2.51032F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-2.64462F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.683333F, KeyframeAnimations.m_253186_(-2.4957F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.53012F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667F, KeyframeAnimations.m_253186_(0.19409F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(2.58272F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.51522F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(8.85567F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.783333F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(12F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.883333F, KeyframeAnimations.m_253186_(11.93824F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(11.69906F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(10.97744F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(10.24987F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(9.51651F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(8.77755F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(8.03316F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(7.28353F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(6.52883F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(5.76923F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(5.0049F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(4.236F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addWalkTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_3 scaled by 1.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.35868F, 1.09391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.31014F, 0.99287F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.2563F, 0.87484F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.19807F, 0.74185F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.13645F, 0.59616F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.07249F, 0.44027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0073F, 0.27685F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.05802F, 0.10869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.12234F, -0.06133F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.18458F, -0.2303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.24365F, -0.39533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.29856F, -0.5536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.34835F, -0.70239F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.39219F, -0.83917F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.42932F, -0.96159F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.4591F, -1.06755F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.48102F, -1.15525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.49472F, -1.22318F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.49995F, -1.27018F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.49662F, -1.29545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.4848F, -1.29855F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.46468F, -1.27944F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.43662F, -1.23843F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.40108F, -1.17623F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.35868F, -1.09391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.31014F, -0.99287F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.2563F, -0.87484F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.19807F, -0.74185F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.13645F, -0.59616F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.07249F, -0.44027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.0073F, -0.27685F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.05802F, -0.10869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.12234F, 0.06133F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.18458F, 0.2303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.24365F, 0.39533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.29856F, 0.5536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.34835F, 0.70239F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.39219F, 0.83917F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.42932F, 0.96159F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.4591F, 1.06755F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.48102F, 1.15525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.49472F, 1.22318F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.49995F, 1.27018F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.49662F, 1.29545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.4848F, 1.29855F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.46468F, 1.27944F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.43662F, 1.23843F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.40108F, 1.17623F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.35868F, 1.09391F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_2 with a list identical to tail_1's and tail_3's: the same 49 times every 0.05,
     * the same values and the same interpolation. Only the bone name differs. Because of this, the
     * first three tail segments always match each other, and any difference along the tail comes
     * from tail_tip alone.
     */
    private static void addWalkTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.35868F, 1.09391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.31014F, 0.99287F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.2563F, 0.87484F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.19807F, 0.74185F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.13645F, 0.59616F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.07249F, 0.44027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0073F, 0.27685F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.05802F, 0.10869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.12234F, -0.06133F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.18458F, -0.2303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.24365F, -0.39533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.29856F, -0.5536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.34835F, -0.70239F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.39219F, -0.83917F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.42932F, -0.96159F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.4591F, -1.06755F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.48102F, -1.15525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.49472F, -1.22318F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.49995F, -1.27018F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.49662F, -1.29545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.4848F, -1.29855F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.46468F, -1.27944F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.43662F, -1.23843F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.40108F, -1.17623F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.35868F, -1.09391F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.31014F, -0.99287F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.2563F, -0.87484F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.19807F, -0.74185F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.13645F, -0.59616F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.07249F, -0.44027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.0073F, -0.27685F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.05802F, -0.10869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.12234F, 0.06133F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.18458F, 0.2303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.24365F, 0.39533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.29856F, 0.5536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.34835F, 0.70239F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.39219F, 0.83917F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.42932F, 0.96159F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.4591F, 1.06755F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.48102F, 1.15525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.49472F, 1.22318F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.49995F, 1.27018F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.49662F, 1.29545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.4848F, 1.29855F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.46468F, 1.27944F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.43662F, 1.23843F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.40108F, 1.17623F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.35868F, 1.09391F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the front left leg position. Its values at the 0.05 steps copy the hind right leg's
     * position. The extra keys at 1/60 steps lie on straight lines between their neighbours: y at
     * 0.71667 is -0.90651, a third of the way from -0.93358 at 0.7 to -0.85238 at 0.75. So between
     * those steps this curve is straighter than the hind right leg's, which has -0.91043 at
     * 0.716667 and a z that reaches 1.07332.
     */
    private static void addWalkFrontLegLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (1.2 s) phase shift of front_leg_r.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -1.08544F, 0.05356F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -1.06891F, 0.1115F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -1.05184F, 0.16844F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -1.03424F, 0.22437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -1.01613F, 0.27929F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.99753F, 0.33317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.97846F, 0.38601F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -0.95895F, 0.4378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333F, KeyframeAnimations.m_253126_(0.0F, -0.94741F, 0.47002F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.93358F, 0.51884F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, -0.90651F, 0.62744F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.0F, -0.87945F, 0.73602F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -0.85238F, 0.84462F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.0F, -0.73888F, 0.88767F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333F, KeyframeAnimations.m_253126_(0.0F, -0.62539F, 0.93073F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -0.51189F, 0.97378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667F, KeyframeAnimations.m_253126_(0.0F, -0.25626F, 0.85727F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.0F, -0.00065F, 0.74076F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.25498F, 0.62425F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.0F, 0.43011F, 0.49021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333F, KeyframeAnimations.m_253126_(0.0F, 0.60522F, 0.35617F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.78035F, 0.22213F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, 0.81479F, 0.08075F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253126_(0.0F, 0.84922F, -0.06061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 0.88366F, -0.20199F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667F, KeyframeAnimations.m_253126_(0.0F, 0.76557F, -0.34051F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333F, KeyframeAnimations.m_253126_(0.0F, 0.64748F, -0.47903F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.52939F, -0.61755F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667F, KeyframeAnimations.m_253126_(0.0F, 0.40113F, -0.67734F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253126_(0.0F, 0.27287F, -0.73713F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 0.14461F, -0.79692F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253126_(0.0F, 0.06222F, -0.75726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, -0.02017F, -0.7176F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.10256F, -0.67794F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.0F, -0.27417F, -0.58296F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -0.35998F, -0.53547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253126_(0.0F, -0.39497F, -0.51415F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333F, KeyframeAnimations.m_253126_(0.0F, -0.42995F, -0.49284F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -0.46494F, -0.47152F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -0.51057F, -0.4426F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -0.5565F, -0.41279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -0.60271F, -0.38206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -0.64915F, -0.35043F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -0.69581F, -0.31787F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -0.74264F, -0.28439F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -0.78961F, -0.24997F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -0.8367F, -0.21462F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -0.88387F, -0.17832F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -0.93108F, -0.14108F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -0.97831F, -0.1029F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -1.02551F, -0.06377F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -1.07267F, -0.0237F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.88333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the hind left leg rotation, which is the hind right rotation with each time moved by
     * 1.2 and wrapped past 2.4. Its quick fall from 14 is keyed only at 2.25, 2.3 and 2.35, where
     * the right leg uses 1/60 steps. Its extra keys between 1.0 and 1.2 lie on straight lines:
     * 9.34421 at 1.01667 is a third of the way from 9.1551 to 9.72241.
     */
    private static void addWalkHindLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (1.2 s) phase shift of hind_leg_r.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-3.64497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-2.95026F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.26025F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-1.57511F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.89502F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.22015F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.44932F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.11321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.77134F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.42352F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.06959F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(3.70936F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.34265F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(4.96929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(5.5891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(6.20192F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(6.80756F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(7.40587F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(7.99667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(8.5798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.1551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667F, KeyframeAnimations.m_253186_(9.34421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253186_(9.5333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(9.72241F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253186_(9.9088F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253186_(10.09518F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(10.28157F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667F, KeyframeAnimations.m_253186_(10.4652F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(10.64882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(10.83245F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253186_(11.01326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333F, KeyframeAnimations.m_253186_(11.19406F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(11.37487F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(11.90871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(12.43383F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(12.95007F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(13.45731F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(13.95543F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(10.31891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(3.33773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-1.7334F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.64497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the hind left leg position, the hind right position moved by 1.2. It rests at (0, -1.1,
     * 0) from 0.68333 to 1.45. Its swing after 1.9 is keyed only every 0.05, so its highest listed
     * y is 0.88366 at 2.15, while the right leg lists 0.90167 at 0.933333. Its 1/60 keys during
     * the rest period all repeat the rest value.
     */
    private static void addWalkHindLegLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (1.2 s) phase shift of hind_leg_r.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.46494F, -0.47152F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.51057F, -0.4426F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.5565F, -0.41279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.60271F, -0.38206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.64915F, -0.35043F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.69581F, -0.31787F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.74264F, -0.28439F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.78961F, -0.24997F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.8367F, -0.21462F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.88387F, -0.17832F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.93108F, -0.14108F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.97831F, -0.1029F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -1.02551F, -0.06377F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -1.07267F, -0.0237F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -1.08544F, 0.05356F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -1.06891F, 0.1115F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -1.05184F, 0.16844F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -1.03424F, 0.22437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -1.01613F, 0.27929F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -0.99753F, 0.33317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -0.97846F, 0.38601F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -0.95895F, 0.4378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.88333F, KeyframeAnimations.m_253126_(0.0F, -0.94741F, 0.47002F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -0.93358F, 0.51884F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -0.85238F, 0.84462F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -0.51189F, 0.97378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 0.25498F, 0.62425F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.78035F, 0.22213F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.88366F, -0.20199F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.52939F, -0.61755F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.14461F, -0.79692F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -0.10256F, -0.67794F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -0.35998F, -0.53547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -0.46494F, -0.47152F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the hind left shin, the hind right shin moved by 1.2. It holds at -26 from 2.0 to 2.2.
     * With hind_leg_l and hind_paw_l it sums to 0: at 2.35 the values are -1.7334, -10.2666 and
     * 12. Its extra 1/60 keys are straight-line fills, for example -17.14541 at 0.66667, halfway
     * between -16.96929 and -17.32151.
     */
    private static void addWalkHindShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (1.2 s) phase shift of hind_shin_r.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.35503F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-9.04974F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-9.73975F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-10.42489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-11.10498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-11.77985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-12.44932F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-13.11321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-13.77134F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-14.42352F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-15.06959F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-15.70936F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-16.34265F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-16.96929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-17.14541F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333F, KeyframeAnimations.m_253186_(-17.32151F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-17.28816F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253186_(-17.25189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(-17.21563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-17.17936F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-17.13872F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333F, KeyframeAnimations.m_253186_(-17.09807F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-17.05743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-16.92237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-16.77421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-16.61296F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-16.43863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667F, KeyframeAnimations.m_253186_(-16.37617F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-16.3137F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-16.25124F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-16.18443F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-16.11762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-16.05081F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667F, KeyframeAnimations.m_253186_(-15.97965F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-15.9085F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-15.83734F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-15.76185F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333F, KeyframeAnimations.m_253186_(-15.68636F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-15.61087F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-15.37141F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-15.11896F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-14.85356F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-14.57521F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-14.28394F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-13.97975F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-13.66266F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-13.33267F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-12.98981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-12.63407F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-12.26547F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-11.88401F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-11.48968F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.88333F, KeyframeAnimations.m_253186_(-11.5043F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-12.46988F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-19.51522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-22.31891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-15.33773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-10.2666F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-8.35503F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the hind left paw. It holds 12 from 0 to 0.65, falls slowly to 4.236 at 1.2 and to
     * about -2.5 at 1.85, rises to 12 by 2.0, and keeps that value through 2.4. The 1/60 keys
     * between 0.65 and 0.8 lie on straight lines: 11.45852 at 0.71667 is a third of the way from
     * 11.69906 to 10.97744.
     */
    private static void addWalkHindPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (1.2 s) phase shift of hind_paw_r.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(11.96912F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333F, KeyframeAnimations.m_253186_(11.93824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(11.69906F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253186_(11.45852F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(11.21798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(10.97744F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(10.73491F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333F, KeyframeAnimations.m_253186_(10.4924F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(10.24987F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(9.51651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.77755F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(8.03316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.28353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(6.52883F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.76923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(5.0049F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(3.46269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.68514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.90349F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.1179F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.32851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.02025F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.33734F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.66733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.01019F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.36593F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.73453F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.11599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-2.51032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.88333F, KeyframeAnimations.m_253186_(-2.4957F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.53012F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(5.51522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the front right leg rotation, the front left rotation with each time moved by 1.2. Its
     * drop from 14 to -14 runs from 0.3 to 0.6 over sparse keys (0.35, 0.4, 0.45, 0.5, 0.53333,
     * 0.55). The extra keys from 1.6 to 1.73333 lie on straight lines: 11.59068 at 1.61667 is a
     * third of the way from 11.26732 to 12.23738. The chain sum still holds at 0.45: 4.55797 -
     * 16.55797 + 12 = 0.
     */
    private static void addWalkFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (1.2 s) phase shift of front_leg_l.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(13.74882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(9.5032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.55797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.26466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-8.57188F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-12.84976F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-12.50039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-9.78932F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-7.64545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-5.79639F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-4.13564F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.60837F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.1819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.1651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.44746F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(3.85891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(5.00253F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(6.11193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(7.19121F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(8.24377F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(9.27243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(9.94387F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(10.2796F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(11.26732F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.61667F, KeyframeAnimations.m_253186_(11.59068F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(11.91402F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(12.23738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(12.55536F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.68333F, KeyframeAnimations.m_253186_(12.87333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(13.19131F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.71667F, KeyframeAnimations.m_253186_(13.50515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(13.81898F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.91667F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the front right leg position with the same rows as the hind left leg position, time for
     * time, so those two legs share one path. It rests at (0, -1.1, 0) from 0.68333 to 1.45, and
     * its swing from 1.9 to 2.4 is keyed only every 0.05. Its first row, (0, -0.46494, -0.47152),
     * is the hind right leg's row at 1.2.
     */
    private static void addWalkFrontLegRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: diagonal gait: half-cycle (1.2 s) phase shift of hind_leg_r.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.46494F, -0.47152F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.51057F, -0.4426F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.5565F, -0.41279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.60271F, -0.38206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.64915F, -0.35043F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.69581F, -0.31787F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.74264F, -0.28439F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.78961F, -0.24997F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.8367F, -0.21462F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.88387F, -0.17832F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.93108F, -0.14108F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.97831F, -0.1029F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -1.02551F, -0.06377F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -1.07267F, -0.0237F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -1.1F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -1.08544F, 0.05356F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -1.06891F, 0.1115F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -1.05184F, 0.16844F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -1.03424F, 0.22437F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -1.01613F, 0.27929F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -0.99753F, 0.33317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -0.97846F, 0.38601F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -0.95895F, 0.4378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.88333F, KeyframeAnimations.m_253126_(0.0F, -0.94741F, 0.47002F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -0.93358F, 0.51884F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -0.85238F, 0.84462F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -0.51189F, 0.97378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 0.25498F, 0.62425F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.78035F, 0.22213F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.88366F, -0.20199F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.52939F, -0.61755F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.14461F, -0.79692F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -0.10256F, -0.67794F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -0.35998F, -0.53547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -0.46494F, -0.47152F), AnimationChannel.Interpolations.f_232229_)));
    }
}
