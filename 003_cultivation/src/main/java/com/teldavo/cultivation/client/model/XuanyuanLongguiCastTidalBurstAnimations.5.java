package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final holder for static keyframe data; it keeps no state between calls.
 */
public final class XuanyuanLongguiCastTidalBurstAnimations {
	// Builds the rotation track for the tail_2 bone of the tidal burst cast animation.
	private static void addCastTidalBurstTail2Rotation(AnimationDefinition.Builder builder) {
		// Keep the times in ascending order, since each keyframe is blended toward the next one in
		// the list. Only the middle component ever changes, so tail_2 swings on one axis. Every
		// keyframe uses the same interpolation constant, f_232229_.
		builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.05f, KeyframeAnimations.m_253186_(0f, 0.04332f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, 0.16522f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15f, KeyframeAnimations.m_253186_(0f, 0.35360f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, 0.59639f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.25f, KeyframeAnimations.m_253186_(0f, 0.88148f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, 1.19680f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35f, KeyframeAnimations.m_253186_(0f, 1.53025f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 1.86975f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45f, KeyframeAnimations.m_253186_(0f, 2.20320f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 2.51852f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.55f, KeyframeAnimations.m_253186_(0f, 2.80362f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 3.04640f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.65f, KeyframeAnimations.m_253186_(0f, 3.23479f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, 3.35668f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.85f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.95f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.05f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.15f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.183333f, KeyframeAnimations.m_253186_(0f, 3.36705f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, 3.24155f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.216667f, KeyframeAnimations.m_253186_(0f, 3.03689f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.25f, KeyframeAnimations.m_253186_(0f, 2.45213f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.283333f, KeyframeAnimations.m_253186_(0f, 1.72881f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 1.10928f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.35f, KeyframeAnimations.m_253186_(0f, -1.54782f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.366667f, KeyframeAnimations.m_253186_(0f, -2.18498f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.383333f, KeyframeAnimations.m_253186_(0f, -2.44823f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, -2.47274f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.45f, KeyframeAnimations.m_253186_(0f, -2.21306f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, -1.79498f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.55f, KeyframeAnimations.m_253186_(0f, -1.36250f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, -1.05962f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.65f, KeyframeAnimations.m_253186_(0f, -0.99472f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, -0.94006f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.75f, KeyframeAnimations.m_253186_(0f, -0.83772f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -0.70216f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.85f, KeyframeAnimations.m_253186_(0f, -0.54781f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -0.38912f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.95f, KeyframeAnimations.m_253186_(0f, -0.24055f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(0f, -0.11654f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.05f, KeyframeAnimations.m_253186_(0f, -0.03154f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.15f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.25f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.35f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.45f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.55f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.65f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.75f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.85f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.95f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.05f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.15f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.25f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.35f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
	}

}
