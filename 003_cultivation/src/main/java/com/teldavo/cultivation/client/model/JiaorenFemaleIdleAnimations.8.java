package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe tables for a female idle loop on two parts, "hand_r" and "mantle_r". Each helper adds
 * one channel to a builder the caller passes in and owns. Both channels run from 0.0 to 4.8 in
 * steps of 0.1, which gives 49 keyframes each, and in both the last keyframe equals the first.
 * Played repeatedly, each channel therefore closes its cycle without a jump. Because the two share
 * the same 4.8 length, they also stay in step with each other. If one channel's end time or end
 * values are changed, the other should be kept in line, or the loop seam and the sync are lost.
 * Every keyframe is listed in ascending time and uses the same f_232229_ interpolation.
 */
public final class JiaorenFemaleIdleAnimations {

	/**
	 * A slow sway around the baseline in the comment below, with a 4.8 period. The values at 0.0,
	 * 2.4 and 4.8 are identical. One extreme is at 1.2, where X is -161.0916 and Y is 21.943733.
	 * The other extreme is at 3.6, where X is -161.38573 and Y is 22.354702. That is a total swing
	 * of only about 0.29 on X, 0.41 on Y and 0.087 on Z. Each half of the cycle mirrors around its
	 * extreme, so the keys at 1.1 and 1.3 are equal, as are those at 3.5 and 3.7. An edit to one
	 * side of an extreme has to be mirrored on the other side, or the motion turns lopsided.
	 * Shifting the baseline means moving all three axes in every keyframe by the same offset.
	 */
	private static void addIdleHandRRotation(AnimationDefinition.Builder builder) {
		// 初始基准: X=-161.2° Y=22.2° Z=145.0°
		builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-161.2211f, 22.127275f, 145.03171f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-161.20215f, 22.100668f, 145.02641f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-161.18379f, 22.074823f, 145.02148f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-161.16637f, 22.050203f, 145.01697f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-161.15018f, 22.027256f, 145.01292f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-161.1355f, 22.006405f, 145.00937f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-161.12259f, 21.98804f, 145.00635f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-161.11171f, 21.972507f, 145.00388f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-161.10303f, 21.960106f, 145.00194f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-161.09671f, 21.951069f, 145.00055f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-161.09288f, 21.945578f, 144.99973f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-161.0916f, 21.943733f, 144.99945f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-161.09288f, 21.945578f, 144.99973f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-161.09671f, 21.951069f, 145.00055f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-161.10303f, 21.960106f, 145.00194f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-161.11171f, 21.972507f, 145.00388f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-161.12259f, 21.98804f, 145.00635f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-161.1355f, 22.006405f, 145.00937f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-161.15018f, 22.027256f, 145.01292f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-161.16637f, 22.050203f, 145.01697f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-161.18379f, 22.074823f, 145.02148f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-161.20215f, 22.100668f, 145.02641f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-161.2211f, 22.127275f, 145.03171f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(-161.25949f, 22.180914f, 145.04308f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(-161.27829f, 22.207026f, 145.04895f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(-161.29637f, 22.232082f, 145.05481f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(-161.31345f, 22.255674f, 145.06052f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(-161.32924f, 22.277426f, 145.06596f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(-161.34349f, 22.296991f, 145.071f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-161.35596f, 22.314074f, 145.07552f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(-161.36644f, 22.32841f, 145.07939f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(-161.37477f, 22.339785f, 145.08253f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(-161.38083f, 22.348032f, 145.08484f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(-161.38449f, 22.353027f, 145.08624f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(-161.38573f, 22.354702f, 145.08672f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(-161.38449f, 22.353027f, 145.08624f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(-161.38083f, 22.348032f, 145.08484f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(-161.37477f, 22.339785f, 145.08253f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(-161.36644f, 22.32841f, 145.07939f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.1F, KeyframeAnimations.m_253186_(-161.35596f, 22.314074f, 145.07552f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.2F, KeyframeAnimations.m_253186_(-161.34349f, 22.296991f, 145.071f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.3F, KeyframeAnimations.m_253186_(-161.32924f, 22.277426f, 145.06596f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.4F, KeyframeAnimations.m_253186_(-161.31345f, 22.255674f, 145.06052f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.5F, KeyframeAnimations.m_253186_(-161.29637f, 22.232082f, 145.05481f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.6F, KeyframeAnimations.m_253186_(-161.27829f, 22.207026f, 145.04895f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.7F, KeyframeAnimations.m_253186_(-161.25949f, 22.180914f, 145.04308f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.8F, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_)
		));
	}

	/**
	 * This channel starts and ends at zero. Y follows -0.45·sin(2π·t/4.8) exactly: at t=0.4 that
	 * gives -0.45·0.5 = -0.225, it reaches -0.45 at 1.2, 0 at 2.4 and 0.45 at 3.6. X and Z are not
	 * simple sines centred on zero. X runs from -1.331232 at 1.6 to 0.468266 at 4.0, so its
	 * midpoint is about -0.43. Z runs from 0.807813 at 1.4 to -0.53961 at 3.8, so its midpoint is
	 * about +0.13. Their extremes also fall at different times from Y's, so the three axes peak
	 * out of phase. Unlike hand_r, the value at 2.4 is not the start value: only Y is back at 0
	 * there. Scaling the motion means scaling every axis value. Adding a constant offset would
	 * break the zero start and end the loop relies on.
	 */
	private static void addIdleMantleRRotation(AnimationDefinition.Builder builder) {
		// 初始基准: X=0.0° Y=0.0° Z=0.0°
		builder.m_232279_("mantle_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.106784f, -0.058737f, 0.087496f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.219124f, -0.116469f, 0.17579f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.335097f, -0.172208f, 0.26337f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.45272f, -0.225f, 0.348739f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.569979f, -0.273943f, 0.430435f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.684869f, -0.318198f, 0.50706f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.795423f, -0.357009f, 0.577305f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.899749f, -0.389711f, 0.639966f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.996064f, -0.415746f, 0.693971f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.082719f, -0.434667f, 0.738397f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.15823f, -0.44615f, 0.772483f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.221307f, -0.45f, 0.795647f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.27087f, -0.44615f, 0.807491f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.306071f, -0.434667f, 0.807813f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.326307f, -0.415746f, 0.796608f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.331232f, -0.389711f, 0.774067f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.320763f, -0.357009f, 0.740577f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.295078f, -0.318198f, 0.696709f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.254616f, -0.273943f, 0.643215f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.20007f, -0.225f, 0.58101f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.132374f, -0.172208f, 0.511158f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.052685f, -0.116469f, 0.434855f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.962367f, -0.058737f, 0.353405f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.862966f, 0.0f, 0.268204f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.756182f, 0.058737f, 0.180707f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.643842f, 0.116469f, 0.092414f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.527869f, 0.172208f, 0.004833f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.410246f, 0.225f, -0.080535f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.292987f, 0.273943f, -0.162231f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.178097f, 0.318198f, -0.238857f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.067543f, 0.357009f, -0.309101f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.036783f, 0.389711f, -0.371762f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.133098f, 0.415746f, -0.425767f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.219753f, 0.434667f, -0.470193f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.295264f, 0.44615f, -0.50428f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.358341f, 0.45f, -0.527443f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.407904f, 0.44615f, -0.539287f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.443105f, 0.434667f, -0.53961f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.463341f, 0.415746f, -0.528405f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.468266f, 0.389711f, -0.505864f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.457797f, 0.357009f, -0.472373f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.432112f, 0.318198f, -0.428505f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.39165f, 0.273943f, -0.375011f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.337104f, 0.225f, -0.312806f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.269408f, 0.172208f, -0.242954f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.189719f, 0.116469f, -0.166651f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.099401f, 0.058737f, -0.085202f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
		));
	}
}
