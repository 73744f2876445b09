package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe tables for a glide pose. Every channel here spans 0.0 to 3.2 s with a key every 0.1 s
 * (33 keys), and each ends on the value it starts with. If the span or spacing changes in one
 * channel, change it in all of them, or the loops drift out of phase with each other.
 */
public final class JiaorenFemaleGlideAnimations {

	/**
	 * Holds the neck at one fixed pose for the whole cycle. Every key carries the same (-17, 0,
	 * 0), so the interpolation mode has no effect on the result.
	 */
	private static void addGlideNeckRotation(AnimationDefinition.Builder builder) {
		// The 33 identical keys keep this channel's timing in line with the head and hair.
		// Changing the pose means editing every key, or one key will make the neck twitch at that
		// moment.
		builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
				new Keyframe(0.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
		}));
	}

	/**
	 * Adds a slow sway to the head. With s = sin(2π·t/3.2), each key is x = -24 + 0.8·s and y =
	 * 0.5·s, and z stays 0. At t = 0.4, s ≈ 0.7071, so x ≈ -23.434315 and y ≈ 0.353553, which
	 * matches the key.
	 */
	private static void addGlideHeadRotation(AnimationDefinition.Builder builder) {
		// Peaks come at 0.8 s (-23.2, 0.5) and troughs at 2.4 s (-24.8, -0.5). The 0.0 and 3.2 s
		// keys are both (-24, 0, 0), so the loop has no jump at the seam. To change the amplitude
		// or the rest angle, recompute every key from the formula so the curve stays smooth.
		builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
				new Keyframe(0.0f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(-23.843927f, 0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(-23.693853f, 0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(-23.555544f, 0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(-23.434315f, 0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(-23.334824f, 0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(-23.260897f, 0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(-23.215372f, 0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(-23.200000f, 0.500000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(-23.215372f, 0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(-23.260897f, 0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(-23.334824f, 0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(-23.434315f, 0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(-23.555544f, 0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(-23.693853f, 0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(-23.843927f, 0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(-24.156073f, -0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(-24.306147f, -0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(-24.444456f, -0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(-24.565685f, -0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(-24.665176f, -0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(-24.739103f, -0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(-24.784628f, -0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(-24.800000f, -0.500000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(-24.784628f, -0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(-24.739103f, -0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(-24.665176f, -0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(-24.565685f, -0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(-24.444456f, -0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(-24.306147f, -0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(-24.156073f, -0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
		}));
	}

	/**
	 * Adds a sway to the hair with the same 3.2 s period, out of phase with the head. For y, each
	 * key is -0.25·sin(2π·t/3.2), giving -0.25 at 0.8 s and +0.25 at 2.4 s. The head's y is +0.5
	 * at 0.8 s, so the two lean opposite ways.
	 */
	private static void addGlideHair1Rotation(AnimationDefinition.Builder builder) {
		// x and z follow their own sinusoid rather than the y curve. x swings about 38.3 between
		// 37.50061 at 1.1 s and 39.09939 at 2.7 s, and z moves the opposite way, reaching about
		// ±0.174867 at those same times. Keys half a cycle apart mirror each other: x(t) + x(t +
		// 1.6) = 76.6 (38.71815 + 37.88185) and z(t) = -z(t + 1.6). Keep these pairings when
		// editing, or the sway becomes lopsided and the loop seam shows.
		builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
				new Keyframe(0.0f, KeyframeAnimations.m_253186_(38.71815f, 0.0f, -0.09147f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(38.57706f, -0.048773f, -0.060607f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(38.425323f, -0.095671f, -0.027414f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(38.268770f, -0.138893f, 0.006832f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(38.113415f, -0.176777f, 0.040815f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(37.965233f, -0.207867f, 0.073230f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(37.829914f, -0.230970f, 0.102831f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(37.712660f, -0.245196f, 0.128480f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(37.617980f, -0.250000f, 0.149192f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(37.549507f, -0.245196f, 0.164170f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(37.509876f, -0.230970f, 0.172839f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(37.500610f, -0.207867f, 0.174867f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(37.522064f, -0.176777f, 0.170174f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(37.573410f, -0.138893f, 0.158941f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(37.652683f, -0.095671f, 0.141601f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(37.756830f, -0.048773f, 0.118819f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(37.881850f, 0.000000f, 0.091470f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(38.022940f, 0.048773f, 0.060607f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(38.174680f, 0.095671f, 0.027414f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(38.331230f, 0.138893f, -0.006832f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(38.486584f, 0.176777f, -0.040815f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(38.634766f, 0.207867f, -0.073230f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(38.770084f, 0.230970f, -0.102831f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(38.887337f, 0.245196f, -0.128480f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(38.982020f, 0.250000f, -0.149192f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(39.050490f, 0.245196f, -0.164170f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(39.090122f, 0.230970f, -0.172839f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(39.099390f, 0.207867f, -0.174867f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(39.077938f, 0.176777f, -0.170174f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(39.026590f, 0.138893f, -0.158941f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(38.947320f, 0.095671f, -0.141601f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(38.843170f, 0.048773f, -0.118819f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(38.718150f, 0.000000f, -0.091470f), AnimationChannel.Interpolations.f_232229_)
		}));
	}
}
