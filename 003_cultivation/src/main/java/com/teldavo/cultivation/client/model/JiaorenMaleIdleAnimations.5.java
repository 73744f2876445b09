/*
 * Adds three keyframed channels, for the parts named tail_4, fin_l and fluke_l, to an
 * AnimationDefinition.Builder that the caller supplies. Each helper reads only its argument, keeps
 * no state, and writes one channel through m_232279_ under its own part name, so the three share
 * nothing but the builder. All three use one layout: 41 keyframes spaced 0.1 apart from 0.0 to
 * 4.0, each built with m_253186_ and f_232229_ and placed under the f_232251_ target. In every
 * channel the values at t + 2.0 are the values at t with all three components negated, and the 4.0
 * frame repeats the 0.0 frame.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that add idle rotation channels for the tail, left fin and left fluke to an
// animation builder.
public final class JiaorenMaleIdleAnimations {

  /**
   * Gives tail_4 a motion in which all three components change in every frame. The first component
   * reaches its largest size, 3.297974, at 0.2 (positive) and 2.2 (negative). The second peaks at
   * 0.749929, negative at 1.9 and positive at 3.9. The third peaks at 0.599312, negative at 0.1
   * and positive at 2.1. Because the peaks fall at different times, the three values pass through
   * zero at different moments. For example, the first component falls from 0.630116 at 1.1 to
   * 0.115623 at 1.2 and -0.401717 at 1.3, so it crosses zero just after 1.2, while the third has
   * already changed sign between 1.0 and 1.1.
   */
  private static void addIdleTail4Rotation(AnimationDefinition.Builder builder) {
    // The builder is passed in and changed in place, and nothing is returned, so a null builder
    // fails here with a NullPointerException. When you edit a keyframe, also edit its partner 2.0
    // later with every sign flipped so the half-period negation still holds. For example, 0.5
    // holds (2.991008, 0.432475, -0.467976) and 2.5 holds (-2.991008, -0.432475, 0.467976). If you
    // change the 0.0 frame, give the 4.0 frame the same values. Otherwise the channel ends away
    // from where it started.
    builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.10083f, 0.739087f, -0.596426f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.239283f, 0.710046f, -0.599312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.297974f, 0.663522f, -0.587442f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.275458f, 0.600659f, -0.561107f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.172289f, 0.523006f, -0.520955f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.991008f, 0.432475f, -0.467976f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.736078f, 0.331295f, -0.403474f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.413777f, 0.221957f, -0.329036f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.032041f, 0.107154f, -0.246497f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.60027f, -0.010287f, -0.157889f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.129094f, -0.127475f, -0.065392f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.630116f, -0.241525f, 0.028715f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.115623f, -0.349627f, 0.122114f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.401717f, -0.44912f, 0.212507f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.909166f, -0.537554f, 0.297667f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.394228f, -0.612752f, 0.375498f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.84496f, -0.672862f, 0.444082f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.250262f, -0.716404f, 0.501732f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.600155f, -0.742306f, 0.547028f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.886025f, -0.749929f, 0.578853f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.10083f, -0.739087f, 0.596426f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.239283f, -0.710046f, 0.599312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.297974f, -0.663522f, 0.587442f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-3.275458f, -0.600659f, 0.561107f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.172289f, -0.523006f, 0.520955f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.991008f, -0.432475f, 0.467976f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.736078f, -0.331295f, 0.403474f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.413777f, -0.221957f, 0.329036f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.032041f, -0.107154f, 0.246497f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.60027f, 0.010287f, 0.157889f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.129094f, 0.127475f, 0.065392f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.630116f, 0.241525f, -0.028715f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.115623f, 0.349627f, -0.122114f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.401717f, 0.44912f, -0.212507f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.909166f, 0.537554f, -0.297667f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.394228f, 0.612752f, -0.375498f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.84496f, 0.672862f, -0.444082f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.7F, KeyframeAnimations.m_253186_(2.250262f, 0.716404f, -0.501732f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.8F, KeyframeAnimations.m_253186_(2.600155f, 0.742306f, -0.547028f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.886025f, 0.749929f, -0.578853f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(4.0F, KeyframeAnimations.m_253186_(3.10083f, 0.739087f, -0.596426f),
            AnimationChannel.Interpolations.f_232229_)));
  }

  /**
   * Gives fin_l a motion whose second component follows 1.2 times the sine of one full turn over
   * 4.0. For example, t = 0.1 gives 1.2 × sin(0.1571) ≈ 0.187721 and t = 1.0 gives the peak 1.2,
   * which matches the listed values. It is zero at 0.0, 2.0 and 4.0 and reaches -1.2 at 3.0. The
   * first and third components do not share that phase. The first starts at 0.846964, falls to
   * -1.499399 at 1.4 and rises to 1.499399 at 3.4. The third starts at 0.620592 and has the
   * largest range of the three, reaching -2.099789 at 1.2 and 2.099789 at 3.2.
   */
  private static void addIdleFinLRotation(AnimationDefinition.Builder builder) {
    // The keyframes are listed in ascending time with an even 0.1 step, and all of them use the
    // same f_232229_ interpolation. Keep that order when inserting a frame, and add the mirrored
    // frame 2.0 away so the negation rule holds. For example, the 1.0 frame (-1.238003, 1.2,
    // -2.006207) pairs with the 3.0 frame (1.238003, -1.2, 2.006207). The 0.0 and 4.0 frames are
    // identical, which closes the cycle. A change to one of them must be copied to the other.
    builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.846964f, 0.0f, 0.620592f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64287f, 0.187721f, 0.299112f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.422946f, 0.37082f, -0.029733f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.192608f, 0.544789f, -0.357847f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.042472f, 0.705342f, -0.677149f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.276507f, 0.848528f, -0.979777f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.503733f, 0.97082f, -1.25828f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.718556f, 1.069208f, -1.5058f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.915685f, 1.141268f, -1.716242f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.090267f, 1.185226f, -1.884425f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.238003f, 1.2f, -2.006207f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.355256f, 1.185226f, -2.078589f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.439137f, 1.141268f, -2.099789f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.487583f, 1.069208f, -2.069286f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.499399f, 0.97082f, -1.98783f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.474294f, 0.848528f, -1.857427f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.412888f, 0.705342f, -1.681288f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.316692f, 0.544789f, -1.463751f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.188074f, 0.37082f, -1.21017f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.030203f, 0.187721f, -0.926792f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.846964f, 0.0f, -0.620592f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.64287f, -0.187721f, -0.299112f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.422946f, -0.37082f, 0.029733f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.192608f, -0.544789f, 0.357847f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.042472f, -0.705342f, 0.677149f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.276507f, -0.848528f, 0.979777f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.503733f, -0.97082f, 1.25828f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.718556f, -1.069208f, 1.5058f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.915685f, -1.141268f, 1.716242f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.090267f, -1.185226f, 1.884425f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.238003f, -1.2f, 2.006207f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.355256f, -1.185226f, 2.078589f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.439137f, -1.141268f, 2.099789f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.487583f, -1.069208f, 2.069286f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.499399f, -0.97082f, 1.98783f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.474294f, -0.848528f, 1.857427f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.412888f, -0.705342f, 1.681288f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.316692f, -0.544789f, 1.463751f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.188074f, -0.37082f, 1.21017f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.030203f, -0.187721f, 0.926792f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.846964f, 0.0f, 0.620592f),
            AnimationChannel.Interpolations.f_232229_)));
  }

  /**
   * Gives fluke_l a motion in which the second component is 0.0 in every frame, so only the first
   * and third components move. The first reaches 2.899999 at 0.4 and -2.899999 at 2.4. It is
   * nearly zero at 1.4 (0.002567) and 3.4 (-0.002567). The third reaches 1.399842 at 0.2 and
   * -1.399842 at 2.2, so its peaks come 0.2 earlier than those of the first component. It changes
   * sign between 1.2 (0.021061) and 1.3 (-0.198181), while the first changes sign between 1.4 and
   * 1.5.
   */
  private static void addIdleFlukeLRotation(AnimationDefinition.Builder builder) {
    // This channel follows the same layout and negation rule as the other two. Each frame at t +
    // 2.0 negates the frame at t. For example, the 0.3 frame (2.863894, 0.0, 1.385902) pairs with
    // the 2.3 frame (-2.863894, 0.0, -1.385902). The 4.0 frame repeats the 0.0 frame. If you give
    // the second component a nonzero value, keep the same pairing for it: a value v at time t
    // needs -v at t + 2.0.
    builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.34464f, 0.0f, 1.32482f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.582753f, 0.0f, 1.379312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.75727f, 0.0f, 1.399842f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.863894f, 0.0f, 1.385902f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.899999f, 0.0f, 1.337837f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.864697f, 0.0f, 1.25683f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.758856f, 0.0f, 1.144875f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.585083f, 0.0f, 1.00473f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.347657f, 0.0f, 0.839845f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.052424f, 0.0f, 0.654281f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.706653f, 0.0f, 0.452605f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.318859f, 0.0f, 0.239786f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.89859f, 0.0f, 0.021061f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.456195f, 0.0f, -0.198181f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.002567f, 0.0f, -0.412544f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.451124f, 0.0f, -0.616749f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.893708f, 0.0f, -0.805767f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.314285f, 0.0f, -0.974945f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.7025f, 0.0f, -1.120116f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.048794f, 0.0f, -1.237706f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.34464f, 0.0f, -1.32482f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.582753f, 0.0f, -1.379312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.75727f, 0.0f, -1.399842f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.863894f, 0.0f, -1.385902f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.899999f, 0.0f, -1.337837f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.864697f, 0.0f, -1.25683f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.758856f, 0.0f, -1.144875f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.585083f, 0.0f, -1.00473f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.347657f, 0.0f, -0.839845f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.052424f, 0.0f, -0.654281f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.706653f, 0.0f, -0.452605f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.318859f, 0.0f, -0.239786f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.89859f, 0.0f, -0.021061f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.456195f, 0.0f, 0.198181f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.002567f, 0.0f, 0.412544f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.451124f, 0.0f, 0.616749f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.893708f, 0.0f, 0.805767f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.314285f, 0.0f, 0.974945f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.7025f, 0.0f, 1.120116f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.048794f, 0.0f, 1.237706f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(4.0F, KeyframeAnimations.m_253186_(2.34464f, 0.0f, 1.32482f),
            AnimationChannel.Interpolations.f_232229_)));
  }

}
