/*
 * Adds keyframe channels for a pounce animation to an AnimationDefinition.Builder that the caller
 * supplies. Each private static helper registers one AnimationChannel, made of ordered keyframes,
 * for a bone named by a string. The bone front_toe_l_p1 gets two channels: one uses the
 * degree-vector factory and the other the position-vector factory, each with its own target
 * constant. Every channel starts at zero at time 0 and returns to zero by 2.2, so the pounce
 * begins and ends in the rest pose. Within a channel, all keyframes use the same interpolation
 * constant.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Has only static helpers that keep no state; each one adds to the builder passed in and returns
 * nothing.
 */
public final class XuantingSuanniPounceAnimations {

	/**
	 * Adds a one-axis channel for front_toe_l_0. Its x values match the x values of the
	 * front_toe_l_p1 rotation at the shared times, such as 2.16 at 0.75 and 10 at 0.83333.
	 * Changing one toe without the other will put the two toes out of step.
	 */
	private static void addPounceFrontToeL0Rotation(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"front_toe_l_0",
			new AnimationChannel(
				AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.48569f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.16f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(8.96f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.83333f, KeyframeAnimations.m_253186_(10f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1f, KeyframeAnimations.m_253186_(9.77709f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.13333f, KeyframeAnimations.m_253186_(3.8858f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.38333f, KeyframeAnimations.m_253186_(0.04831f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

	/**
	 * Adds the three-axis channel for front_toe_l_p1. At every keyframe, y is 2.6 times x and z is
	 * 0.4 times x. At the peak that gives 10, 26, 4, and at 0.73333, 0.48569 × 2.6 ≈ 1.26281. Any
	 * edit should keep these ratios, or the toe will change its direction of movement partway
	 * through the motion.
	 */
	private static void addPounceFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"front_toe_l_p1",
			new AnimationChannel(
				AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.48569f, 1.26281f, 0.19428f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.16f, 5.616f, 0.864f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.78333f, KeyframeAnimations.m_253186_(6.95213f, 18.07553f, 2.78085f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(8.96f, 23.296f, 3.584f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.81667f, KeyframeAnimations.m_253186_(9.96747f, 25.91543f, 3.98699f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.83333f, KeyframeAnimations.m_253186_(10f, 26f, 4f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.98333f, KeyframeAnimations.m_253186_(9.99341f, 25.98286f, 3.99736f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1f, KeyframeAnimations.m_253186_(9.77709f, 25.42044f, 3.91084f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.03333f, KeyframeAnimations.m_253186_(8.62638f, 22.42858f, 3.45055f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(5.18519f, 13.48148f, 2.07407f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.13333f, KeyframeAnimations.m_253186_(3.8858f, 10.10309f, 1.55432f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.21667f, KeyframeAnimations.m_253186_(3.00673f, 7.81749f, 1.20269f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.66021f, 1.71654f, 0.26408f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.38333f, KeyframeAnimations.m_253186_(0.04831f, 0.12561f, 0.01932f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

	/**
	 * Adds the second front_toe_l_p1 channel. It uses a different target constant and the
	 * position-vector factory, and it moves only x. Each x value here is −0.065 times the x value
	 * of the three-axis channel at the same time. For example, 10 × −0.065 = −0.65 and 2.16 ×
	 * −0.065 = −0.1404, so this offset follows the curl frame by frame.
	 */
	private static void addPounceFrontToeLP1Position(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"front_toe_l_p1",
			new AnimationChannel(
				AnimationChannel.Targets.f_232250_,
				new Keyframe(0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.71667f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253126_(-0.1404f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253126_(-0.5824f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.83333f, KeyframeAnimations.m_253126_(-0.65f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1f, KeyframeAnimations.m_253126_(-0.63551f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.13333f, KeyframeAnimations.m_253126_(-0.25258f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.38333f, KeyframeAnimations.m_253126_(-0.00314f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

	/**
	 * Adds a two-axis channel for hind_leg_l, which begins moving at time 0, well before the toes.
	 * The x value climbs to about 66, falls back, rises to a second peak of 36 at 1.1, and reaches
	 * zero at 1.7. The z value is negative in two separate stretches and stays zero in between.
	 */
	private static void addPounceHindLegLRotation(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"hind_leg_l",
			new AnimationChannel(
				AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.03333f, KeyframeAnimations.m_253186_(1.06883f, 0f, -0.19433f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.06667f, KeyframeAnimations.m_253186_(3.85931f, 0f, -0.70169f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.16667f, KeyframeAnimations.m_253186_(16.29669f, 0f, -2.96303f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.21667f, KeyframeAnimations.m_253186_(20.93117f, 0f, -3.80567f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.25f, KeyframeAnimations.m_253186_(22f, 0f, -4f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(19.8f, 0f, -3.6f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.31667f, KeyframeAnimations.m_253186_(20.56253f, 0f, -3.33323f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35f, KeyframeAnimations.m_253186_(25.45222f, 0f, -1.8f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(35.16153f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45f, KeyframeAnimations.m_253186_(36.29921f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.46667f, KeyframeAnimations.m_253186_(37.98341f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(44.57317f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.56667f, KeyframeAnimations.m_253186_(61.14665f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.58333f, KeyframeAnimations.m_253186_(64.01659f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(65.70079f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.61667f, KeyframeAnimations.m_253186_(65.98742f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.63333f, KeyframeAnimations.m_253186_(65.3574f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.65f, KeyframeAnimations.m_253186_(63.26277f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.66667f, KeyframeAnimations.m_253186_(60.03348f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.73333f, KeyframeAnimations.m_253186_(43.0415f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(39.58818f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.76667f, KeyframeAnimations.m_253186_(37.17987f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.81667f, KeyframeAnimations.m_253186_(33.8364f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.86667f, KeyframeAnimations.m_253186_(28.67165f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.91667f, KeyframeAnimations.m_253186_(21.94808f, 0f, -0.13778f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.93333f, KeyframeAnimations.m_253186_(21.36845f, 0f, -0.51842f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.95f, KeyframeAnimations.m_253186_(22.03125f, 0f, -1.09375f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.98333f, KeyframeAnimations.m_253186_(25.04142f, 0f, -2.63293f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.05f, KeyframeAnimations.m_253186_(33.06597f, 0f, -5.90625f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.62267f, 0f, -6.86222f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(36f, 0f, -7f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0f, -6.93236f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0f, -6.45059f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0f, -5.63806f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0f, -3.19279f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0f, -2.22991f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0f, -1.74976f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0f, -0.28546f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

}
