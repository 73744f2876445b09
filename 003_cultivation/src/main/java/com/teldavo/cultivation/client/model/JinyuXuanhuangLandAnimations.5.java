package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationChannel.Interpolations;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds three keyframe channels for the tail segments of a land animation. All three share one
 * timeline from 0.0 to 2.4. The span from 0.0 to 1.3 is a cycle: the key at 1.3 repeats the key at
 * 0.0, and the keys up to 1.5 repeat 0.1 and 0.2. After 1.5 the curves leave that cycle, gain a
 * nonzero third component and settle toward x = −z from 2.1 on. The segments are tuned against
 * each other, so retiming one method without the others puts the tail out of step.
 */
public final class JinyuXuanhuangLandAnimations {

    /**
     * The second component swings close to ±2, peaking at 1.9993 at 0.33333 and bottoming at
     * −1.99706 at 1.0. The third component stays 0 until 1.53333, then rises to 0.38955 at 1.93333
     * and falls back to 0.05493 at 2.4. Because 1.3 to 1.5 copies 0.0 to 0.2, changing an early
     * key means changing its copy too, or the curve jumps at 1.3.
     */
    private static void addLandTail3Rotation(AnimationDefinition.Builder builder) {
        // Keys must stay in ascending time order, since each value is interpolated between its
        // neighbours. Every key in all three channels uses the same Interpolations constant, so
        // mixing in another one changes the shape of only that stretch. The string must match the
        // name of a part in the model this definition drives.
        builder.m_232279_("tail_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.33333F, KeyframeAnimations.m_253186_(1.75909F, 1.9993F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.7679F, -1.81865F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(1.71029F, 1.71588F, 0.0063F), Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(1.69294F, 1.75937F, 0.02396F), Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.58986F, 1.69813F, 0.051F), Interpolations.f_232229_),
                        new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.41372F, 1.54125F, 0.08536F), Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.9151F, 1.00864F, 0.16748F), Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.11463F, 0.00736F, 0.29289F), Interpolations.f_232229_),
                        new Keyframe(1.86667F, KeyframeAnimations.m_253186_(-0.25002F, -0.53326F, 0.35613F), Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.35467F, -0.71958F, 0.3771F), Interpolations.f_232229_),
                        new Keyframe(1.93333F, KeyframeAnimations.m_253186_(-0.40888F, -0.84334F, 0.38955F), Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.40332F, -0.9236F, 0.38642F), Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.32019F, -0.83572F, 0.32019F), Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.23687F, -0.71354F, 0.23687F), Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.14772F, -0.57379F, 0.14772F), Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.05493F, -0.41992F, 0.05493F), Interpolations.f_232229_)}));
    }

    /**
     * Shares its second and third columns with tail_3 at every shared time; only the first column
     * differs. In the cycle it is 5/3 of tail_3: 0.31048 × 1.6667 ≈ 0.51747, and 1.63554 × 1.6667
     * ≈ 2.7259. From 2.1 on it is exactly twice tail_3: −0.32019 × 2 = −0.64039. Between 1.53333
     * and 2.0 there is no fixed ratio. An edit to tail_3 therefore needs these values recomputed.
     */
    private static void addLandTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Has extra keys on a 1/30 grid (0.16667, 0.26667, 0.43333, 0.86667, 0.93333, 1.03333)
        // that tail_3 lacks. They sit at the extremes of the wider first-column swing, 2.99586 at
        // 0.3 and −2.99882 at 0.93333, so the peaks are not cut off between the 0.1 steps.
        builder.m_232279_("tail_tip_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.16667F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.26667F, KeyframeAnimations.m_253186_(2.98234F, 1.87973F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.33333F, KeyframeAnimations.m_253186_(2.93181F, 1.9993F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.43333F, KeyframeAnimations.m_253186_(2.30043F, 1.79481F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-2.81789F, -1.66163F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.9465F, -1.81865F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-2.99882F, -1.92858F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-2.69442F, -1.95383F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.46667F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(2.84838F, 1.71588F, 0.0063F), Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(2.81357F, 1.75937F, 0.02396F), Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.63276F, 1.69813F, 0.051F), Interpolations.f_232229_),
                        new Keyframe(1.63333F, KeyframeAnimations.m_253186_(2.32776F, 1.54125F, 0.08536F), Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.46933F, 1.00864F, 0.16748F), Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.09343F, 0.00736F, 0.29289F), Interpolations.f_232229_),
                        new Keyframe(1.86667F, KeyframeAnimations.m_253186_(-0.53541F, -0.53326F, 0.35613F), Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.71682F, -0.71958F, 0.3771F), Interpolations.f_232229_),
                        new Keyframe(1.93333F, KeyframeAnimations.m_253186_(-0.81131F, -0.84334F, 0.38955F), Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.80101F, -0.9236F, 0.38642F), Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.64039F, -0.83572F, 0.32019F), Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.47375F, -0.71354F, 0.23687F), Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.29544F, -0.57379F, 0.14772F), Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.10986F, -0.41992F, 0.05493F), Interpolations.f_232229_)}));
    }

    /**
     * Runs the same 1.3-long cycle, with the key at 1.3 equal to the key at 0.0, but reaches its
     * extremes about 0.067 earlier than tail_3. The second component peaks at 1.99764 at 0.26667
     * against 1.9993 at 0.33333, and bottoms at −1.99898 at 0.93333 against −1.99706 at 1.0.
     */
    private static void addLandTail4Rotation(AnimationDefinition.Builder builder) {
        // After 1.5 the third component climbs higher here than in tail_3, to 0.48007 at 2.0, and
        // it ends at 0.19538 at 2.4 against 0.05493. From 2.1 on the first component is the
        // negated third, as in tail_3.
        builder.m_232279_("tail_4", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.26667F, KeyframeAnimations.m_253186_(1.7341F, 1.99764F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.63424F, 1.98735F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.09641F, 1.65535F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.30741F, 0.94412F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.55201F, 0.01661F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.28498F, -0.91471F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.72357F, -1.63648F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.76731F, -1.98335F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-1.68966F, -1.99898F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.40619F, -1.87586F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.72292F, -1.33863F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.12596F, -0.49474F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(1.76385F, 1.92542F, 0.0063F), Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(1.63958F, 1.87696F, 0.02425F), Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.43953F, 1.72652F, 0.05228F), Interpolations.f_232229_),
                        new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.18289F, 1.48911F, 0.08863F), Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.58835F, 0.83844F, 0.17856F), Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.19311F, -0.21359F, 0.32591F), Interpolations.f_232229_),
                        new Keyframe(1.86667F, KeyframeAnimations.m_253186_(-0.47914F, -0.72741F, 0.40913F), Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.54162F, -0.89484F, 0.44084F), Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.51F, -1.0719F, 0.48007F), Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.43163F, -1.0264F, 0.43163F), Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.36112F, -0.95188F, 0.36112F), Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.28172F, -0.85392F, 0.28172F), Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.19538F, -0.73493F, 0.19538F), Interpolations.f_232229_)}));
    }
}
