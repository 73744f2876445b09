/*
 * Two private helpers each add one named channel to a caller-supplied AnimationDefinition.Builder:
 * "fluke_l" and "fin_r". Each channel is a fixed table of keyframes spanning 0.0 to 4.0, and each
 * keyframe has a time, a three-component value built by KeyframeAnimations.m_253186_ and the
 * interpolation f_232229_. Both channels start and end at (0, 0, 0). Each builds slowly to an
 * extreme near time 2.1, swings fast across zero to an opposite peak, then eases back to rest by
 * 4.0. The helpers share no state, so they can be called in either order on the same builder.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the keyframe channels of the tidal cast animation.
 */
public final class JiaorenMaleTidalCastAnimations {

	/**
	 * Writes the "fluke_l" channel into the given builder through m_232279_; nothing is returned,
	 * and a null builder fails on the first call. The Y component is 0.0 in every keyframe, so
	 * only X and Z move. From 0.0 to 1.0, X and Z follow the ease curve 3t²−2t³ scaled to −2. At
	 * 0.1, t=0.1 gives 0.03−0.002=0.028, and ×(−2)=−0.056. At 0.5 the curve gives half of the
	 * target, −1.0. After 1.0, Z pulls ahead of X, reaching about (−3.989, 0, −4.983) at 2.1.
	 */
	private static void addTidalCastFlukeLRotation(AnimationDefinition.Builder builder) {
		// Keyframes are listed in ascending time, and each pairs with the next one in the list, so
		// a new keyframe must be inserted in time order. Spacing narrows from 0.1 to about 1/30
		// between 2.166667 and 2.6, where the values fall from about (−3.96, 0, −4.97) to a peak
		// of (5.0, 0, 2.0); the extra samples follow that fast swing. From 3.2 to 4.0, Z is
		// already 0 and X eases from −1.0 to 0 on the same curve. At 3.3, t=0.125 leaves
		// 1−0.042969, giving −0.957031, and at 3.6 the midpoint is −0.5.
		builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.056F, 0.0F, -0.056F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.208F, 0.0F, -0.208F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.432F, 0.0F, -0.432F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.704F, 0.0F, -0.704F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, -1.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.296F, 0.0F, -1.296F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.568F, 0.0F, -1.568F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.792F, 0.0F, -1.792F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.944F, 0.0F, -1.944F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.042739F, 0.0F, -2.064108F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.160434F, 0.0F, -2.240651F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.337306F, 0.0F, -2.505959F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.557574F, 0.0F, -2.836361F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.805457F, 0.0F, -3.208186F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.065176F, 0.0F, -3.597764F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.32095F, 0.0F, -3.981425F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.556998F, 0.0F, -4.335498F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.757541F, 0.0F, -4.636311F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.906797F, 0.0F, -4.860196F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.988987F, 0.0F, -4.98348F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-3.963877F, 0.0F, -4.971905F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.691358F, 0.0F, -4.759945F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.188386F, 0.0F, -4.368745F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.498857F, 0.0F, -3.832444F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.666667F, 0.0F, -3.185185F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.246914F, 0.0F, -0.919067F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.097851F, 0.0F, 0.520551F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(3.864198F, 0.0F, 1.116598F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.533333F, KeyframeAnimations.m_253186_(4.465935F, 0.0F, 1.584616F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.566667F, KeyframeAnimations.m_253186_(4.859168F, 0.0F, 1.890464F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.633333F, KeyframeAnimations.m_253186_(4.946502F, 0.0F, 1.982167F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.555556F, 0.0F, 1.851852F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.733333F, KeyframeAnimations.m_253186_(4.242798F, 0.0F, 1.747599F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(3.444444F, 0.0F, 1.481481F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 1.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.555556F, 0.0F, 0.518519F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-0.242798F, 0.0F, 0.252401F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.555556F, 0.0F, 0.148148F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-0.946502F, 0.0F, 0.017833F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.957031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.84375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.683594F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.316406F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.042969F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
		));
	}

	/**
	 * Writes the "fin_r" channel into the given builder through m_232279_, in the same pattern as
	 * the fluke channel but with its own values. From 0.0 to 0.8 it eases from rest to (−2, 0, 5).
	 * At 0.4, t=0.5 gives half of that, (−1, 0, 2.5). At 0.1, t=0.125 gives 0.042969, so X is
	 * −0.085938 and Z is 0.214844. Y is nonzero only from 0.9 to 2.466667, bottoming near −1.992
	 * at 2.1. Y is exactly 0 again from 2.5 onward.
	 */
	private static void addTidalCastFinRRotation(AnimationDefinition.Builder builder) {
		// The extreme near 2.1 is about (−4.988, −1.992, 8.984). X and Z then swing past zero to
		// the opposite peak (4.0, 0, −4.0) at 2.5, sampled about every 1/30 while changing
		// fastest. They rebound through (1.0, 0, −0.5) at 2.8 to a smaller counter-peak of (−2, 0,
		// 3) at 3.1. The last stretch eases back to rest on the 3t²−2t³ curve. At 3.4, t=1/3 gives
		// about 0.259, and (1−0.259)×(−2, 3) yields (−1.481, 0, 2.222). The final keyframe at 4.0
		// returns to (0, 0, 0), matching 0.0, so the end pose equals the start pose.
		builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.085938F, 0.0F, 0.214844F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.3125F, 0.0F, 0.78125F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.632812F, 0.0F, 1.582031F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 2.5F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.367188F, 0.0F, 3.417969F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.6875F, 0.0F, 4.21875F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.914062F, 0.0F, 4.785156F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 5.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.046944F, -0.031296F, 5.062592F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.178022F, -0.118681F, 5.237362F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.378601F, -0.252401F, 5.504801F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.63405F, -0.4227F, 5.8454F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.929736F, -0.619824F, 6.239648F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.251029F, -0.834019F, 6.668038F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.583295F, -1.05553F, 7.11106F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.911904F, -1.274602F, 7.549205F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.222222F, -1.481481F, 7.962963F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.499619F, -1.666413F, 8.332825F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.729462F, -1.819641F, 8.639283F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.897119F, -1.931413F, 8.862826F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-4.987959F, -1.991973F, 8.983946F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-4.940719F, -1.986826F, 8.914372F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.501458F, -1.889213F, 8.279883F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.712342F, -1.713854F, 7.14005F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.666667F, -1.481481F, 5.62963F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.457726F, -1.212828F, 3.883382F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.366667F, KeyframeAnimations.m_253186_(1.076774F, -0.649606F, 0.222438F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.215743F, -0.396501F, -1.422741F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.433333F, KeyframeAnimations.m_253186_(3.144801F, -0.190044F, -2.764712F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.770651F, -0.050966F, -3.668718F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.533333F, KeyframeAnimations.m_253186_(3.946502F, 0.0F, -3.937586F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.566667F, KeyframeAnimations.m_253186_(3.794239F, 0.0F, -3.759945F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(3.555556F, 0.0F, -3.481481F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.633333F, KeyframeAnimations.m_253186_(3.242798F, 0.0F, -3.116598F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.444444F, 0.0F, -2.185185F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.0F, 0.0F, -0.5F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.444444F, 0.0F, 1.185185F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-1.242798F, 0.0F, 2.116598F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.555556F, 0.0F, 2.481481F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-1.794239F, 0.0F, 2.759945F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-1.946502F, 0.0F, 2.937586F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.931413F, 0.0F, 2.897119F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.747599F, 0.0F, 2.621399F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.481481F, 0.0F, 2.222222F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.165981F, 0.0F, 1.748971F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.834019F, 0.0F, 1.251029F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.518519F, 0.0F, 0.777778F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.252401F, 0.0F, 0.378601F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.068587F, 0.0F, 0.102881F), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
		));
	}
}
