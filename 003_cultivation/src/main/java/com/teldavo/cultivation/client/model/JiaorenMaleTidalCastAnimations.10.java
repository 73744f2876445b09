/*
 * Holds fixed keyframe tables for a four-second motion of two model parts, "sash_r" and "tail_1",
 * and writes them into an AnimationDefinition.Builder that the caller supplies. Each private
 * static method adds one AnimationChannel to that builder. The class keeps no state of its own, so
 * the only shared object is the builder, which the caller owns and later builds. Both channels
 * start and end on an all-zero vector at times 0.0 and 4.0, so a looping playback returns to rest
 * without a jump at the seam.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final and made only of static members, so there is nothing to construct or reset. Every call
 * with a builder writes the same literal keyframe data into it, and the output depends only on
 * which builder is passed. To change the motion, edit the Keyframe arrays themselves. Keep the
 * first and last entries of each array at zero so the start and end still match.
 */
public final class JiaorenMaleTidalCastAnimations {

    /**
     * Adds the "sash_r" channel, in which all three components change at once. The second
     * component rises to about 2.05 near 1.5 and falls to about -1.14 near 2.9. The first
     * component swings hardest, reaching its extreme of -5.557933 at 2.6. The values at 1.0 and
     * 3.0 share the same magnitudes in the second and third components with opposite signs
     * (1.096978 and 0.784053), so the sash mirrors itself across the middle of the cast. After 3.2
     * every component eases toward zero in shrinking steps, down to (-0.064082, -0.0094,
     * -0.003443) at 3.9.
     */
    private static void addTidalCastSashRRotation(AnimationDefinition.Builder body) {
        // Keyframes sit every 0.1 in ascending time, except between 2.1 and 2.7, where extra
        // entries such as 2.166667, 2.233333 and 2.466667 bring the spacing down to one thirtieth.
        // That is where the first component changes fastest: from -1.724267 at 2.3 to -3.350422 at
        // 2.4. A sparser table would blunt the peak at 2.6, and the curve would no longer reach
        // -5.557933. All entries use the same interpolation constant f_232229_. Any keyframe added
        // here should keep the array in ascending time order and reuse that constant to match its
        // neighbours.
        body.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.028622F, -0.005175F, -0.000423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.10218F, -0.011304F, 0.004460F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.198516F, -0.003918F, 0.023362F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.292648F, 0.030549F, 0.063459F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.359591F, 0.103076F, 0.129466F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.377195F, 0.220628F, 0.222964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.328697F, 0.385126F, 0.342043F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.204732F, 0.592932F, 0.481315F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.004597F, 0.834897F, 0.632284F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.263366F, 1.096978F, 0.784053F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.582306F, 1.361379F, 0.924296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.928283F, 1.608097F, 1.040397F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.272435F, 1.816736F, 1.120666F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.583673F, 1.968414F, 1.155483F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.83167F, 2.047567F, 1.138288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.989816F, 2.043496F, 1.066301F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.037889F, 1.951484F, 0.940899F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.964145F, 1.773385F, 0.767628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.766643F, 1.517618F, 0.555821F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.453662F, 1.198564F, 0.317871F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.043162F, 0.835423F, 0.068229F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-0.753759F, 0.579836F, -0.097133F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.782144F, 0.450628F, -0.177798F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-0.972464F, 0.321663F, -0.256394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-1.296052F, 0.193823F, -0.332399F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.724267F, 0.067975F, -0.405319F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.350422F, -0.289367F, -0.601088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-4.432663F, -0.503191F, -0.708627F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-4.887122F, -0.600773F, -0.754584F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-5.24542F, -0.69138F, -0.795035F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-5.478677F, -0.774533F, -0.829817F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-5.557933F, -0.849822F, -0.858821F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.633333F, KeyframeAnimations.m_253186_(-5.464731F, -0.916915F, -0.881989F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-5.03672F, -1.025567F, -0.91084F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-4.040366F, -1.123267F, -0.911816F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.839672F, -1.144551F, -0.866791F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.673807F, -1.096978F, -0.784053F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.772182F, -0.993063F, -0.674231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-0.427282F, -0.900316F, -0.591813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.355706F, -0.848856F, -0.549188F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.513871F, -0.68223F, -0.420838F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.638866F, -0.511032F, -0.299982F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.640009F, -0.351307F, -0.195299F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.546012F, -0.215738F, -0.112572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.390352F, -0.112479F, -0.054231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.213445F, -0.044486F, -0.019256F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.064082F, -0.0094F, -0.003443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the "tail_1" channel, in which only the first component ever changes; the second and
     * third are zero in every keyframe, so the tail moves in a single plane. The curve climbs
     * smoothly to 0.8 at 0.9 and then rises more slowly to a hold near 1.1 at 2.1. It then whips
     * through zero to -1.5 at 2.5, overshoots back to 0.35 at 3.2, and decays to 0.0 at 4.0. That
     * gives a wind-up, a strike and a settle.
     */
    private static void addTidalCastTail1Rotation(AnimationDefinition.Builder body) {
        // The denser entries at 2.133333 and 2.466667 frame the strike, where the value moves 2.6
        // units in 0.4 time, from 1.1 at 2.1 to -1.5 at 2.5. At its fastest it passes 0.69375 at
        // 2.2 and -0.2 at 2.3, so it crosses zero within one 0.1 step. Removing those extra points
        // would flatten the turn at each end of the swing. The settle after 3.2 is nearly
        // symmetric: the steps from 0.35 go 0.015039, 0.039648, 0.056055, 0.064258, then shrink in
        // mirror order to the last step, from 0.015039 at 3.9 to zero.
        body.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.027435F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.10096F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.207407F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.333608F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.466392F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.592593F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.69904F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.772565F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.805903F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.822222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.846875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.877778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.912847F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.95F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.987153F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.022222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.053125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.077778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.094097F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.1F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333F, KeyframeAnimations.m_253186_(1.048843F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.69375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.2F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.09375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-1.448843F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.397522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.133236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.771866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.378134F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.016764F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.247522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.35F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.334961F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.295313F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.239258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.175F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.110742F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.054688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.015039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
