/*
 * Converts legacy qi amounts into tier-scaled ones. rate multiplies by a per-tier fraction and
 * rounds half up, and single applies the same scaling to one-time costs and then caps them per
 * tier.
 */
package com.teldavo.cultivation.cultivation.spell;

/** Scales legacy qi amounts by spell tier. */
public final class SpellQiScale {
	private SpellQiScale() {
	}

	public static long rate(Spell spell, long legacyPerSecond) {
		if (legacyPerSecond <= 0L) return 0L;
		final int numerator;
		final int denominator;
		switch (spell.tier()) {
			case MID -> { numerator = 1; denominator = 1; }
			case LOW -> { numerator = 1; denominator = 1; }
			case HIGH -> { numerator = 1; denominator = 2; }
			case IMMORTAL -> { numerator = 1; denominator = 4; }
			case SUPREME -> { numerator = 2; denominator = 5; }
			default -> { numerator = 1; denominator = 1; }
		}
		// Splits the value into a whole part and a remainder so it can round half up without
		// multiplying the full value first. SUPREME 9 gives 2 + (16+5)/10 = 4, which is 3.6
		// rounded; HIGH 9 gives 4 + 1 = 5.
		long whole = (legacyPerSecond / denominator) * numerator;
		long fractionNumerator = (legacyPerSecond % denominator) * numerator;
		long remainder = (fractionNumerator * 2L + denominator) / (2L * denominator);
		// Any positive input yields at least 1, while zero or negative input already returned 0.
		return Math.max(1L, whole + remainder);
	}

	/**
	 * One-time cost: scaled like {@link #rate(Spell, long)} but capped per tier;
	 * Shatter Void is not scaled.
	 */
	public static long single(Spell spell, long historicalCost) {
		if (historicalCost <= 0L) return 0L;
		if (spell == Spell.SHATTER_VOID) return historicalCost;
		// This switch expression has no default, so it must name every tier constant; a new tier
		// won't compile until it is added. The cap applies after scaling: IMMORTAL 1000 scales to
		// 250 and is capped at 120.
		final long capped = switch (spell.tier()) {
			case MID -> 30L;
			case LOW -> 25L;
			case HIGH -> 30L;
			case IMMORTAL -> 120L;
			case SUPREME -> 60L;
		};
		return Math.min(capped, rate(spell, historicalCost));
	}
}
