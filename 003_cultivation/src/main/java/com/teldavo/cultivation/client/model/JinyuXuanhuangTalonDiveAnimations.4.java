package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static helpers and keeps no state; the class is final.
 */
public final class JinyuXuanhuangTalonDiveAnimations {

   /**
    * Adds the left-wing rotation keyframes of the talon dive animation to the builder.
    */
   private static void addTalonDiveWingLRotation(AnimationDefinition.Builder builder) {
      // Each frame pairs a time in seconds with a target value; the frames must stay in ascending
      // time order, because each value is interpolated between its neighbours in the array.
      Keyframe[] keyframes = new Keyframe[]{
      new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.0F, -4.26825F, -9.21025F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, -5.036F, -9.812F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.0F, -6.24775F, -10.76175F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -7.848F, -12.016F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -9.78125F, -13.53125F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, -11.992F, -15.264F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, -14.42475F, -17.17075F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -17.024F, -19.208F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -22.5F, -23.5F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -27.976F, -27.792F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -30.57525F, -29.82925F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -33.008F, -31.736F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -35.21875F, -33.46875F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -37.152F, -34.984F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -38.75225F, -36.23825F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, -39.964F, -37.188F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -40.73175F, -37.78975F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -41.0F, -38.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -40.87534F, -37.90229F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, -40.52305F, -37.62617F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -39.97563F, -37.19712F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -39.26562F, -36.64062F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, -37.48789F, -35.24727F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -35.45F, -33.65F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -33.41211F, -32.05273F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -31.63437F, -30.65937F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, -30.92437F, -30.10288F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, -30.37695F, -29.67383F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, -30.02466F, -29.39771F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -29.9F, -29.3F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, -29.66907F, -29.119F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, -29.0118F, -28.60384F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -27.98148F, -27.7963F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -26.63141F, -26.73813F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -25.01488F, -25.47112F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, -23.18519F, -24.03704F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -21.19561F, -22.47764F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -19.09945F, -20.83471F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, -14.80055F, -17.46529F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -12.70439F, -15.82236F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -10.71481F, -14.26296F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -8.88512F, -12.82888F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, -7.26859F, -11.56187F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.0F, -5.91852F, -10.5037F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -4.8882F, -9.69616F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.325F, KeyframeAnimations.m_253186_(0.0F, -4.23093F, -9.181F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_)};
      // The channel is bound by the exact string "wing_l". It takes effect only on a model part
      // with that name, so a rename of the part must also change this string.
      builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes));
   }

}
