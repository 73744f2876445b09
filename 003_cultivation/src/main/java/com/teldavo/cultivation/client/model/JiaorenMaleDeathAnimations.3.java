package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Each track in this class covers 0 to 2.8 and ends with several identical keyframes, so its final
 * pose is held rather than snapping back. Every segment between key poses is smoothstep-eased,
 * value = start + (end - start)·(3u² - 2u³) with u the fraction of the segment elapsed, and the
 * easing is baked into the sample values. To change a pose, regenerate the whole segment; editing
 * one sample puts a kink in the curve.
 */
public final class JiaorenMaleDeathAnimations {

	/**
	 * Forearm track. X eases 0 to -18 by 0.4, then eases -18 to -9 while Z eases 0 to 3 by 1.4,
	 * then eases to X -5, Z 2 by 2.4 and holds to 2.8. Y stays 0 throughout.
	 */
	private static void addDeathForearmRRotation(AnimationDefinition.Builder builder) {
		// Keyframe times must stay ascending, because playback looks up the surrounding pair by
		// time. The first segment is sampled every 1/30, e.g. u = 0.5 at 0.2 gives -18·0.5 = -9.
		// Later segments use 0.1 steps, e.g. at 0.5, u = 0.1 gives 3·0.01 - 2·0.001 = 0.028, so X
		// = -18 + 9·0.028 = -17.748 and Z = 3·0.028 = 0.084.
		AnimationChannel anim = new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F,						KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.033333F,					KeyframeAnimations.m_253186_(-0.354167F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.066667F,					KeyframeAnimations.m_253186_(-1.333333F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F,						KeyframeAnimations.m_253186_(-2.8125F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.133333F,					KeyframeAnimations.m_253186_(-4.666667F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.166667F,					KeyframeAnimations.m_253186_(-6.770833F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F,						KeyframeAnimations.m_253186_(-9.0F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.233333F,					KeyframeAnimations.m_253186_(-11.229167F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.266667F,					KeyframeAnimations.m_253186_(-13.333333F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F,						KeyframeAnimations.m_253186_(-15.1875F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.333333F,					KeyframeAnimations.m_253186_(-16.666668F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.366667F,					KeyframeAnimations.m_253186_(-17.645832F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F,						KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.433333F,					KeyframeAnimations.m_253186_(-17.970667F, 0.0F, 0.009778F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F,						KeyframeAnimations.m_253186_(-17.748F, 0.0F, 0.084F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F,						KeyframeAnimations.m_253186_(-17.064F, 0.0F, 0.312F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F,						KeyframeAnimations.m_253186_(-16.056F, 0.0F, 0.648F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F,						KeyframeAnimations.m_253186_(-14.832F, 0.0F, 1.056F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F,						KeyframeAnimations.m_253186_(-13.5F, 0.0F, 1.5F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F,						KeyframeAnimations.m_253186_(-12.168F, 0.0F, 1.944F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F,						KeyframeAnimations.m_253186_(-10.944F, 0.0F, 2.352F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F,						KeyframeAnimations.m_253186_(-9.936F, 0.0F, 2.688F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F,						KeyframeAnimations.m_253186_(-9.252F, 0.0F, 2.916F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.366667F,					KeyframeAnimations.m_253186_(-9.029333F, 0.0F, 2.990222F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F,						KeyframeAnimations.m_253186_(-9.0F, 0.0F, 3.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F,						KeyframeAnimations.m_253186_(-8.888F, 0.0F, 2.972F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F,						KeyframeAnimations.m_253186_(-8.584F, 0.0F, 2.896F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F,						KeyframeAnimations.m_253186_(-8.136F, 0.0F, 2.784F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F,						KeyframeAnimations.m_253186_(-7.592F, 0.0F, 2.648F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F,						KeyframeAnimations.m_253186_(-7.0F, 0.0F, 2.5F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F,						KeyframeAnimations.m_253186_(-6.408F, 0.0F, 2.352F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F,						KeyframeAnimations.m_253186_(-5.864F, 0.0F, 2.216F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F,						KeyframeAnimations.m_253186_(-5.416F, 0.0F, 2.104F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F,						KeyframeAnimations.m_253186_(-5.112F, 0.0F, 2.028F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F,						KeyframeAnimations.m_253186_(-5.0F, 0.0F, 2.0F),			AnimationChannel.Interpolations.f_232229_));
		// The string has to stay in step with the part name this track is meant for. The method
		// only adds to the caller's builder, so the caller decides the builder's overall settings.
		builder.m_232279_("forearm_r", anim);
	}

	/**
	 * Hand track. X eases 0 to -10 by 0.5. X then eases -10 to -15 while Z eases 0 to 5 by 2.3,
	 * and the pose holds to 2.8. Z rises by exactly as much as X falls in that second segment.
	 */
	private static void addDeathHandRRotation(AnimationDefinition.Builder builder) {
		// The first segment has denser samples near its ends and a 0.1 step through the middle. At
		// 0.1, u = 0.2 gives 0.12 - 0.016 = 0.104, so X = -1.04. In the long segment, at 0.6 u =
		// 0.1/1.8 ≈ 0.0556 gives ≈ 0.00892, so Z ≈ 0.0446 and X ≈ -10.0446.
		AnimationChannel anim = new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F,						KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.033333F,					KeyframeAnimations.m_253186_(-0.127407F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.066667F,					KeyframeAnimations.m_253186_(-0.485926F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F,						KeyframeAnimations.m_253186_(-1.04F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.133333F,					KeyframeAnimations.m_253186_(-1.754074F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F,						KeyframeAnimations.m_253186_(-3.52F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F,						KeyframeAnimations.m_253186_(-6.48F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.366667F,					KeyframeAnimations.m_253186_(-8.245926F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F,						KeyframeAnimations.m_253186_(-8.96F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.433333F,					KeyframeAnimations.m_253186_(-9.514074F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.466667F,					KeyframeAnimations.m_253186_(-9.872593F, 0.0F, 0.0F),		AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F,						KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F,						KeyframeAnimations.m_253186_(-10.044582F, 0.0F, 0.044582F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F,						KeyframeAnimations.m_253186_(-10.171468F, 0.0F, 0.171468F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F,						KeyframeAnimations.m_253186_(-10.37037F, 0.0F, 0.37037F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F,						KeyframeAnimations.m_253186_(-10.631001F, 0.0F, 0.631001F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F,						KeyframeAnimations.m_253186_(-10.943073F, 0.0F, 0.943073F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F,						KeyframeAnimations.m_253186_(-11.296296F, 0.0F, 1.296296F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F,						KeyframeAnimations.m_253186_(-11.680384F, 0.0F, 1.680384F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F,						KeyframeAnimations.m_253186_(-12.085048F, 0.0F, 2.085048F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F,						KeyframeAnimations.m_253186_(-12.5F, 0.0F, 2.5F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F,						KeyframeAnimations.m_253186_(-12.914952F, 0.0F, 2.914952F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F,						KeyframeAnimations.m_253186_(-13.319616F, 0.0F, 3.319616F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F,						KeyframeAnimations.m_253186_(-13.703704F, 0.0F, 3.703704F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F,						KeyframeAnimations.m_253186_(-14.056927F, 0.0F, 4.056927F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F,						KeyframeAnimations.m_253186_(-14.368999F, 0.0F, 4.368999F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F,						KeyframeAnimations.m_253186_(-14.62963F, 0.0F, 4.62963F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F,						KeyframeAnimations.m_253186_(-14.828532F, 0.0F, 4.828532F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F,						KeyframeAnimations.m_253186_(-14.955418F, 0.0F, 4.955418F),	AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F,						KeyframeAnimations.m_253186_(-15.0F, 0.0F, 5.0F),			AnimationChannel.Interpolations.f_232229_));
		// The part name must match the one used in the model for this track to have any effect, as
		// with the other tracks here.
		builder.m_232279_("hand_r", anim);
	}

	/**
	 * Mantle track with three eased segments and 0.1 steps only. X and Z move together 0 to -1.5
	 * by 0.8. Then X rises to 0.5 while Z falls to -3 by 1.6. Then X eases to -1 and Z to -2.5 by
	 * 2.5, held to 2.8.
	 */
	private static void addDeathMantleLRotation(AnimationDefinition.Builder builder) {
		// X crosses zero twice, between 1.3 and 1.4 and between 1.9 and 2.0, so a sign change
		// between neighbouring samples is expected here. Example at 1.7: u = 0.1/0.9 ≈ 0.111 gives
		// ≈ 0.0343, so X = 0.5 - 1.5·0.0343 ≈ 0.4486 and Z = -3 + 0.5·0.0343 ≈ -2.9829.
		AnimationChannel anim = new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F,						KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),						AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F,						KeyframeAnimations.m_253186_(-0.064453F, 0.0F, -0.064453F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F,						KeyframeAnimations.m_253186_(-0.234375F, 0.0F, -0.234375F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F,						KeyframeAnimations.m_253186_(-0.474609F, 0.0F, -0.474609F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F,						KeyframeAnimations.m_253186_(-0.75F, 0.0F, -0.75F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F,						KeyframeAnimations.m_253186_(-1.025391F, 0.0F, -1.025391F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F,						KeyframeAnimations.m_253186_(-1.265625F, 0.0F, -1.265625F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F,						KeyframeAnimations.m_253186_(-1.435547F, 0.0F, -1.435547F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F,						KeyframeAnimations.m_253186_(-1.5F, 0.0F, -1.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F,						KeyframeAnimations.m_253186_(-1.414063F, 0.0F, -1.564453F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F,						KeyframeAnimations.m_253186_(-1.1875F, 0.0F, -1.734375F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F,						KeyframeAnimations.m_253186_(-0.867188F, 0.0F, -1.974609F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F,						KeyframeAnimations.m_253186_(-0.5F, 0.0F, -2.25F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F,						KeyframeAnimations.m_253186_(-0.132813F, 0.0F, -2.525391F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F,						KeyframeAnimations.m_253186_(0.1875F, 0.0F, -2.765625F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F,						KeyframeAnimations.m_253186_(0.414062F, 0.0F, -2.935547F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F,						KeyframeAnimations.m_253186_(0.5F, 0.0F, -3.0F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F,						KeyframeAnimations.m_253186_(0.44856F, 0.0F, -2.982853F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F,						KeyframeAnimations.m_253186_(0.3107F, 0.0F, -2.9369F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F,						KeyframeAnimations.m_253186_(0.111111F, 0.0F, -2.87037F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F,						KeyframeAnimations.m_253186_(-0.125514F, 0.0F, -2.791495F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F,						KeyframeAnimations.m_253186_(-0.374486F, 0.0F, -2.708505F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F,						KeyframeAnimations.m_253186_(-0.611111F, 0.0F, -2.62963F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F,						KeyframeAnimations.m_253186_(-0.8107F, 0.0F, -2.5631F),				AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F,						KeyframeAnimations.m_253186_(-0.94856F, 0.0F, -2.517147F),			AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F,						KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F),					AnimationChannel.Interpolations.f_232229_));
		// The last keyframe at 2.8 matches the other two tracks. Keep the end times aligned if any
		// track is lengthened, or the shorter ones will sit on their final pose while the rest
		// still move.
		builder.m_232279_("mantle_l", anim);
	}

}
