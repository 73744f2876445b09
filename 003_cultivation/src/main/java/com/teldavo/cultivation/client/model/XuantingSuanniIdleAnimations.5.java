package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Every channel here runs from 0 to 0.7 and ends on the value it starts with, so repeating the
 * clip has no jump. Keyframe times sit on a grid of 0.7/32 = 0.021875, rounded to five places: 3
 * steps give 0.065625, written 0.06562, and 16 steps give the midpoint 0.35. Keep new times on
 * that grid and in ascending order, and change a first keyframe together with its last.
 */
public final class XuantingSuanniIdleAnimations {
    /**
     * Only the first component moves, from 20.39546 at the ends down to -37.78145 at 0.13125 and
     * up to 58.10365 at 0.56875. It crosses its starting value twice per loop, so a shifted peak
     * also shifts the ground-contact timing of the stride.
     */
    private static void addRunHindPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(20.39546F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-13.28609F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10938F, KeyframeAnimations.m_253186_(-33.93859F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13125F, KeyframeAnimations.m_253186_(-37.78145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-36.26206F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.175F, KeyframeAnimations.m_253186_(-33.34814F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.19687F, KeyframeAnimations.m_253186_(-29.15427F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.21875F, KeyframeAnimations.m_253186_(-23.83787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2625F, KeyframeAnimations.m_253186_(-10.6985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(18.21817F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.39375F, KeyframeAnimations.m_253186_(29.59317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.41562F, KeyframeAnimations.m_253186_(33.6743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4375F, KeyframeAnimations.m_253186_(36.46289F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45937F, KeyframeAnimations.m_253186_(37.84928F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.48125F, KeyframeAnimations.m_253186_(42.49364F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50312F, KeyframeAnimations.m_253186_(49.41642F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(54.44286F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.54688F, KeyframeAnimations.m_253186_(57.37614F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56875F, KeyframeAnimations.m_253186_(58.10365F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59062F, KeyframeAnimations.m_253186_(56.59929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6125F, KeyframeAnimations.m_253186_(52.91869F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63437F, KeyframeAnimations.m_253186_(47.20656F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65625F, KeyframeAnimations.m_253186_(39.67733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.67812F, KeyframeAnimations.m_253186_(30.62706F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(20.39546F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The third component is zero at both ends and reaches -1.84776 and 2.0 in between, while the
     * first stays between -4.22718 and 4.4959. The loop closes on (-1.54304, 0, 0), so both varied
     * components must return there at 0.7.
     */
    private static void addRunEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.54304F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13125F, KeyframeAnimations.m_253186_(3.31491F, 0.0F, -1.84776F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.21875F, KeyframeAnimations.m_253186_(4.4959F, 0.0F, -1.84776F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30625F, KeyframeAnimations.m_253186_(3.04325F, 0.0F, -0.76537F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45937F, KeyframeAnimations.m_253186_(-2.65734F, 0.0F, 1.66289F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(-4.22718F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-4.08016F, 0.0F, 1.41421F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.54304F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Four keyframes keep the first component within -0.44935 to 0.43601, so this part barely
     * moves. Any added keyframe still has to end on 0.11133 at 0.7.
     */
    private static void addRunHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.11133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.19687F, KeyframeAnimations.m_253186_(-0.44935F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.43601F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.11133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The first and third components both vary but peak at different times. The first component
     * peaks at 4.60584 at 0.6125 and the third at 2.98275 at 0.39375, so the two motions stay out
     * of step. Both must return to 2.30124 and -2.63275 at 0.7 to close the loop.
     */
    private static void addRunManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.30124F, 0.0F, -2.63275F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-0.42665F, 0.0F, -2.98813F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-3.68237F, 0.0F, -1.92437F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.24062F, KeyframeAnimations.m_253186_(-4.781F, 0.0F, 0.26666F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30625F, KeyframeAnimations.m_253186_(-3.73809F, 0.0F, 1.88194F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.39375F, KeyframeAnimations.m_253186_(-0.51406F, 0.0F, 2.98275F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.48125F, KeyframeAnimations.m_253186_(3.0111F, 0.0F, 2.3363F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.54688F, KeyframeAnimations.m_253186_(4.58047F, 0.0F, 0.89689F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6125F, KeyframeAnimations.m_253186_(4.60584F, 0.0F, -0.84462F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.30124F, 0.0F, -2.63275F), AnimationChannel.Interpolations.f_232229_)));
    }

	/**
	 * The second half nearly mirrors the first with the sign flipped. For example, -12.67251 at 0
	 * becomes 12.67251 at 0.35, and -25.41738 at 0.04375 becomes 25.41738 at 0.39375. Editing one
	 * half does not update the other, so change matching pairs together.
	 */
	private static void addRunFrontLegRRotation(AnimationDefinition.Builder builder) {
		// The explicit Keyframe[] passes the same arguments as the varargs form used by the
		// helpers above; both build one channel from the listed keyframes.
		builder.m_232279_("front_leg_r",
			new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
				new Keyframe(0.0F, KeyframeAnimations.m_253186_(-12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.04375F, KeyframeAnimations.m_253186_(-25.41738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-30.43891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-34.29269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.10938F, KeyframeAnimations.m_253186_(-36.82802F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.13125F, KeyframeAnimations.m_253186_(-37.94725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-37.60884F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.175F, KeyframeAnimations.m_253186_(-35.82468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.19687F, KeyframeAnimations.m_253186_(-32.6649F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.21875F, KeyframeAnimations.m_253186_(-28.24813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.24062F, KeyframeAnimations.m_253186_(-22.74803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.28437F, KeyframeAnimations.m_253186_(-9.36797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35F, KeyframeAnimations.m_253186_(12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.39375F, KeyframeAnimations.m_253186_(25.41738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.41562F, KeyframeAnimations.m_253186_(30.43891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4375F, KeyframeAnimations.m_253186_(34.29269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45937F, KeyframeAnimations.m_253186_(36.82718F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.48125F, KeyframeAnimations.m_253186_(37.94725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.50312F, KeyframeAnimations.m_253186_(37.60884F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.525F, KeyframeAnimations.m_253186_(35.82468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.54688F, KeyframeAnimations.m_253186_(32.66316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.56875F, KeyframeAnimations.m_253186_(28.24813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6125F, KeyframeAnimations.m_253186_(16.37105F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
			})
		);
	}

	/**
	 * The value stays at zero from 0 to 0.13125 and again from 0.50312 to 0.7. The paired zero
	 * keyframes at each edge confine the bend to the middle, where it peaks at 35.95002 at
	 * 0.30625.
	 */
	private static void addRunFrontShinRRotation(AnimationDefinition.Builder builder) {
		// The second and third components are always zero here; only the first bends.
		builder.m_232279_("front_shin_r",
			new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
				new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.13125F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15312F, KeyframeAnimations.m_253186_(5.15205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.19687F, KeyframeAnimations.m_253186_(18.39467F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.24062F, KeyframeAnimations.m_253186_(28.83686F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2625F, KeyframeAnimations.m_253186_(32.48781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.28437F, KeyframeAnimations.m_253186_(34.88891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.30625F, KeyframeAnimations.m_253186_(35.95002F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.32812F, KeyframeAnimations.m_253186_(35.62943F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35F, KeyframeAnimations.m_253186_(33.93917F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.37187F, KeyframeAnimations.m_253186_(30.9457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.39375F, KeyframeAnimations.m_253186_(26.76138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4375F, KeyframeAnimations.m_253186_(15.50942F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.48125F, KeyframeAnimations.m_253186_(1.89629F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.50312F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
			})
		);
	}

	/**
	 * Up to 0.13125, and again from 0.525 on, each value is the negation of front_leg_r at the
	 * same time. For example, it is 37.94725 here against -37.94725 there at 0.13125, so the paw
	 * counters the leg in those spans. Between them the paw swings on its own, down to -47.20061
	 * at 0.41562. Change both channels together to keep the matched stretches.
	 */
	private static void addRunFrontPawRRotation(AnimationDefinition.Builder builder) {
		// The opening values up to 0.13125 repeat the front_leg_r values with the sign reversed,
		// not a separately authored curve.
		builder.m_232279_("front_paw_r",
			new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
				new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.04375F, KeyframeAnimations.m_253186_(25.41738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.06562F, KeyframeAnimations.m_253186_(30.43891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.0875F, KeyframeAnimations.m_253186_(34.29269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.10938F, KeyframeAnimations.m_253186_(36.82802F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.13125F, KeyframeAnimations.m_253186_(37.94725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15312F, KeyframeAnimations.m_253186_(33.60169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.175F, KeyframeAnimations.m_253186_(26.48704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.21875F, KeyframeAnimations.m_253186_(9.51953F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.28437F, KeyframeAnimations.m_253186_(-17.76785F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.32812F, KeyframeAnimations.m_253186_(-33.15006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35F, KeyframeAnimations.m_253186_(-39.06964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.37187F, KeyframeAnimations.m_253186_(-43.48547F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.39375F, KeyframeAnimations.m_253186_(-46.23179F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.41562F, KeyframeAnimations.m_253186_(-47.20061F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-46.35557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45937F, KeyframeAnimations.m_253186_(-43.72989F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-39.42214F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.525F, KeyframeAnimations.m_253186_(-35.82468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.54688F, KeyframeAnimations.m_253186_(-32.66316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-28.24813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-16.37105F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7F, KeyframeAnimations.m_253186_(12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
			})
		);
	}

}
