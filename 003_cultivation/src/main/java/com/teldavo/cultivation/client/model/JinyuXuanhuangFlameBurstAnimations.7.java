package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds keyframe data for one flame-burst clip. Each helper writes a single part's channel into a
 * builder passed in by the caller and keeps no state of its own. Both channels start at 0 and end
 * at 2.8, so any clip length set on the builder should cover 2.8 for the final keys to be reached.
 */
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Adds one channel for the part "handwing_r" to the given builder. The motion runs in phases.
     * From 0 to 0.5 the third component goes from -170 to -48.2 and the second from -10 to -6.5.
     * From 0.5 to 0.9 they reach 4 and -5. From 0.9 to 1.7 the pose holds at (0, -5, 4). From 1.7
     * to 2.8 a single eased return goes back to the start pose. Hold segments use 0.1 s keys and
     * moving segments use 1/30 s keys. Edits to one phase must keep the values at the phase
     * boundaries, or the arm jumps where phases meet.
     */
    private static void addFlameBurstHandwingRRotation(AnimationDefinition.Builder builder) {
        // The track name must match a part name in the model this definition is played on. If
        // nothing matches, the channel moves no part and raises no error. Keyframe times must stay
        // in ascending order, because the sampler finds the pair around the current time by
        // searching the array. The first and last keys are the same value, (0, -10, -170) at 0 and
        // 2.8, so a looping play shows no jump at the wrap. Every key uses the same interpolation
        // constant. The eased look comes from the dense 1/30 s spacing, so thinning or respacing
        // keys changes the curve's shape as well as its timing. The first component is 0
        // throughout, and only the other two move. The 2.2 to 2.3 stretch skips the 1/30 steps but
        // stays on the same curve. Its two keys, -71.16905 and -94.83095, average to -83. That is
        // the midpoint of the return from 4 to -170, and the second component matches it: -7.16003
        // and -7.83997 average to -7.5, midway between -5 and -10.
        builder.m_232279_("handwing_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.00000F, -9.95542F, -168.44849F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.00000F, -9.82991F, -164.08086F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.00000F, -9.63600F, -157.33280F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.00000F, -9.38610F, -148.63634F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.00000F, -9.09256F, -138.42114F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.00000F, -8.76800F, -127.12640F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.00000F, -8.42478F, -115.18219F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.00000F, -8.07522F, -103.01781F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00000F, -7.73200F, -91.07360F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.00000F, -7.40744F, -79.77886F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.00000F, -7.11390F, -69.56367F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.00000F, -6.86400F, -60.86720F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.00000F, -6.67009F, -54.11914F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.00000F, -6.54458F, -49.75152F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.00000F, -6.50000F, -48.20000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.00000F, -6.47049F, -47.17312F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.00000F, -6.38888F, -44.33297F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.00000F, -6.26562F, -40.04375F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.00000F, -6.11113F, -34.66725F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.00000F, -5.93575F, -28.56395F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.00000F, -5.75000F, -22.10000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.00000F, -5.56425F, -15.63605F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.00000F, -5.38887F, -9.53275F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(0.00000F, -5.23438F, -4.15625F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.00000F, -5.11112F, 0.13297F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.00000F, -5.02951F, 2.97312F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.00000F, -5.01349F, 3.53044F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.00000F, -5.05288F, 2.15993F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(0.00000F, -5.11645F, -0.05259F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.00000F, -5.20257F, -3.04933F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.00000F, -5.30958F, -6.77343F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(0.00000F, -5.43576F, -11.16454F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.00000F, -5.57947F, -16.16560F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.00000F, -5.73909F, -21.72026F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.00000F, -5.91285F, -27.76709F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.00000F, -6.09913F, -34.24960F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.00000F, -6.29632F, -41.11181F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.00000F, -6.50263F, -48.29151F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.00000F, -6.71645F, -55.73261F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.00000F, -6.93619F, -63.37935F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F, -7.16003F, -71.16905F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F, -7.83997F, -94.83095F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.00000F, -8.06381F, -102.62065F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.00000F, -8.28355F, -110.26739F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, -8.49737F, -117.70849F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.00000F, -8.70368F, -124.88819F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.00000F, -8.90087F, -131.75040F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F, -9.08715F, -138.23291F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.00000F, -9.26091F, -144.27974F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.00000F, -9.42053F, -149.83440F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F, -9.56424F, -154.83546F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.00000F, -9.69042F, -159.22656F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.00000F, -9.79743F, -162.95067F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F, -9.88355F, -165.94740F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.00000F, -9.94712F, -168.15993F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.00000F, -9.98651F, -169.53044F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * Adds one channel for the part "tail_base" to the given builder. The tail rests at 0 until
     * 0.63333, lifts to 8 by 0.86667, holds until 1.6, and eases back to 0 by 2.2. The keys before
     * the lift and after 2.2 repeat 0. They pin the start and end of the motion so that
     * interpolation across those spans stays flat.
     */
    private static void addFlameBurstTailBaseRotation(AnimationDefinition.Builder builder) {
        // As with handwing_r, the name must match a model part and times must stay ascending. Only
        // the first component moves. The rise from 0 to 8 runs from 0.63333 to 0.86667 and is
        // symmetric about 0.75: 1.25 at 0.7 and 6.75 at 0.8 sum to 8. The fall from 8 to 0 runs
        // from 1.6 to 2.2 and passes exactly 4.0 at 1.9, its midpoint. The rise ends close to
        // where handwing_r settles at 0.9, and the fall starts just before handwing_r leaves its
        // hold at 1.7. Retiming one channel without the other breaks that alignment. The zero keys
        // after 2.2 keep this channel's last key at 2.8, the same as handwing_r.
        builder.m_232279_("tail_base",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.15747F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(1.25000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(3.00906F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(4.99094F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(6.75000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(7.84253F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.66667F, KeyframeAnimations.m_253186_(7.97392F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(7.77600F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(7.40745F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(6.89654F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(6.27200F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(4.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(1.72800F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.03333F, KeyframeAnimations.m_253186_(1.10346F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.59255F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.22400F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.02608F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

}
