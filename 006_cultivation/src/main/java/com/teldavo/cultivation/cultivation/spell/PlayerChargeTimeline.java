/*
 * Models how charging a spell builds charge and costs qi tick by tick, counting ticks from zero at
 * 20 ticks per second. initialBaseCharge and initialBaseQiCost give the starting state,
 * baseChargeGainAtTick and baseQiCostAtTick give each tick's increments, and
 * fullStrengthBaseCharge gives the target. fullChargeTicks and baseQiToCharge replay those
 * increments in loops to find how many ticks, or how much qi, a charge takes. For most spells the
 * per-tick qi is the charge gain passed through SpellQiScale.rate, so changing a drain curve
 * changes both charge speed and cost. Every method is static and keeps no state.
 */
package com.teldavo.cultivation.cultivation.spell;

import java.util.EnumSet;
import java.util.Set;

/**
 * Player charge and qi timelines per spell.
 */
public final class PlayerChargeTimeline {
	public static final int SEA_CHANNEL_TICKS = 200;
	public static final int PALM_THUNDER_TAP_TICKS = 5;
	public static final int PALM_THUNDER_ARMING_TICKS = 40;
	public static final int GLACIER_BURIAL_NPC_CHANNEL_TICKS = 100;
	public static final long GLACIER_BURIAL_BASE_QI_PER_TICK = 5L;
	private static final int TIME_STASIS_DRAIN_MULTIPLIER = 20;
	private static final int BASE_DRAIN = 5;
	/**
	 * Spells that reach full strength after a bounded number of ticks; fullChargeTicks returns -1
	 * for any spell outside this set except INK_SEAL and TAISHANG_LIFE_BALANCE.
	 */
	private static final Set<Spell> FINITE_FULL_WINDUP = EnumSet.of(
			Spell.GREAT_FIREBALL,
			Spell.SWORD_CONVERGENCE,
			Spell.SKY_SPLITTING_SWORD_AURA,
			Spell.STAR_FALL,
			Spell.HEAVEN_PIERCING_CONE,
			Spell.BUDDHA_FIRE_LOTUS,
			Spell.TIME_STASIS,
			Spell.SEA_OF_OVERWHELMING_BLOOD,
			Spell.VOID_ESCAPE,
			Spell.PALM_THUNDER,
			Spell.CORE_SELF_DESTRUCT,
			Spell.NATAL_SWORD_DHARMA);

	private PlayerChargeTimeline() {
	}

	public static boolean hasFiniteFullWindup(Spell spell) {
		return spell != null && FINITE_FULL_WINDUP.contains(spell);
	}

	public static long initialBaseCharge(Spell spell) {
		if (spell == null) {
			return 0L;
		}
		return switch (spell) {
			case GREAT_FIREBALL, SWORD_CONVERGENCE, HEAVEN_PIERCING_CONE -> 150L;
			case SKY_SPLITTING_SWORD_AURA, STAR_FALL, TIME_STASIS, BUDDHA_FIRE_LOTUS -> 100L;
			case NATAL_SWORD_DHARMA -> spell.qiCost();
			case INK_SEAL -> spell.qiCost();
			default -> 0L;
		};
	}

	public static long initialBaseQiCost(Spell spell) {
		// Qi is paid up front only for spells that start with charge, so a spell whose
		// initialBaseCharge is 0 also starts at 0 qi.
		return initialBaseCharge(spell) > 0L ? spell.qiCost() : 0L;
	}

	public static long baseQiToCharge(Spell spell, long targetBaseCharge) {
		long charge = initialBaseCharge(spell);
		long qi = initialBaseQiCost(spell);
		// Replays ticks from zero, adding each tick's qi and charge until the target is met. The
		// 10_000-tick cap ends the loop for spells whose gain stays 0 and returns the qi summed so
		// far. Charge is not clamped here, so the last tick may overshoot the target.
		for (int elapsed = 0; charge < targetBaseCharge && elapsed < 10_000; elapsed++) {
			long payment = baseQiCostAtTick(spell, elapsed);
			// Saturate instead of overflowing
			if (qi > Long.MAX_VALUE - payment) {
				return Long.MAX_VALUE;
			}
			qi += payment;
			charge += baseChargeGainAtTick(spell, elapsed);
		}
		return qi;
	}

	public static long fullStrengthBaseCharge(Spell spell) {
		if (spell == null) {
			return 0L;
		}
		return switch (spell) {
			case GREAT_FIREBALL, SWORD_CONVERGENCE -> 300L;
			case HEAVEN_PIERCING_CONE -> 600L;
			case SKY_SPLITTING_SWORD_AURA -> 1000L;
			case TIME_STASIS, STAR_FALL, SEA_OF_OVERWHELMING_BLOOD -> 1000L;
			case BUDDHA_FIRE_LOTUS -> 1200L;
			case NATAL_SWORD_DHARMA -> Spell.NATAL_SWORD_DHARMA.qiCost() + 100L;
			case CORE_SELF_DESTRUCT -> 1000L;
			case PALM_THUNDER -> 40L;
			case VOID_ESCAPE -> 100L;
			default -> 0L;
		};
	}

	/**
	 * Negative ticks count as tick 0. For GREAT_FIREBALL, ticks 0-19 gain 5 each and ticks 20-39
	 * gain 6 each, because genericDrain adds the square of the completed seconds.
	 */
	public static long baseChargeGainAtTick(Spell spell, int zeroBasedTick) {
		int tick = Math.max(0, zeroBasedTick);
		if (spell == null) {
			return 0L;
		}
		return switch (spell) {
			case SKY_SPLITTING_SWORD_AURA -> (long) TIME_STASIS_DRAIN_MULTIPLIER * genericDrain(tick);
			case STAR_FALL -> 2L * genericDrain(tick);
			case TIME_STASIS -> (long) TIME_STASIS_DRAIN_MULTIPLIER * genericDrain(tick);
			case HEAVEN_PIERCING_CONE -> heavenPiercingConeDrain(tick);
			case BUDDHA_FIRE_LOTUS -> buddhaFireLotusDrain(tick);
			case NATAL_SWORD_DHARMA -> 2L;
			case GREAT_FIREBALL, SWORD_CONVERGENCE -> genericDrain(tick);
			// Gains 100 only on the last tick of each second (ticks 19, 39, ...), so 200 ticks
			// yield ten gains and reach the 1000 full charge.
			case SEA_OF_OVERWHELMING_BLOOD -> (tick + 1) % 20 == 0 ? 100L : 0L;
			case CORE_SELF_DESTRUCT -> Math.max(1L, 10L);
			case VOID_ESCAPE -> 1L;
			default -> 0L;
		};
	}

	public static long baseQiCostAtTick(Spell spell, int zeroBasedTick) {
		if (spell == Spell.CORE_SELF_DESTRUCT) {
			return 0L;
		}
		if (spell == Spell.GLACIER_BURIAL) {
			return glacierBurialQiCostAtTick(zeroBasedTick);
		}
		if (spell == Spell.PALM_THUNDER) {
			// Nothing is paid during the tap ticks. After them, 4 qi is paid on prepared ticks 1,
			// 5, 9 ... 37, which is ten payments and 40 qi in total, and nothing is paid after
			// arming. Example: tick 5 gives preparedTicks 1 and costs 4, while tick 6 costs 0.
			int preparedTicks = Math.max(0, zeroBasedTick + 1 - PALM_THUNDER_TAP_TICKS);
			return preparedTicks > 0
					&& preparedTicks <= PALM_THUNDER_ARMING_TICKS
					&& (preparedTicks - 1) % 4 == 0
					? 4L : 0L;
		}
		// For a null spell the gain is 0, and SpellQiScale.rate returns 0 for that before it reads
		// the tier.
		return SpellQiScale.rate(spell, baseChargeGainAtTick(spell, zeroBasedTick));
	}

	/**
	 * Glacier Burial's rate grows by 35% per completed second (at most 256 seconds)
	 * and saturates instead of overflowing.
	 */
	public static long glacierBurialQiCostAtTick(int zeroBasedTick) {
		// Each completed second multiplies the rate by 1.35, and the +99 rounds the result up.
		// Example: tick 40 gives 2 seconds, so the rate goes 5, then 7, then 10 before tier
		// scaling.
		int completedSeconds = Math.min(256, Math.max(0, zeroBasedTick) / 20);
		long legacyRate = GLACIER_BURIAL_BASE_QI_PER_TICK;
		for (int second = 0; second < completedSeconds; second++) {
			// Stops before legacyRate * 135 + 99 could pass Long.MAX_VALUE, and scales the maximum
			// instead.
			if (legacyRate > (Long.MAX_VALUE - 99L) / 135L) {
				return SpellQiScale.rate(Spell.GLACIER_BURIAL, Long.MAX_VALUE);
			}
			legacyRate = (legacyRate * 135L + 99L) / 100L;
		}
		return SpellQiScale.rate(Spell.GLACIER_BURIAL, Math.max(GLACIER_BURIAL_BASE_QI_PER_TICK, legacyRate));
	}

	public static int fullChargeTicks(Spell spell) {
		if (spell == Spell.INK_SEAL) {
			return 100;
		}
		if (!hasFiniteFullWindup(spell)) {
			return spell == Spell.TAISHANG_LIFE_BALANCE ? 0 : -1;
		}
		if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) return SEA_CHANNEL_TICKS;
		if (spell == Spell.VOID_ESCAPE) return 100;
		// The tap ticks, the arming ticks and one more tick: 5 + 40 + 1 = 46.
		if (spell == Spell.PALM_THUNDER) return PALM_THUNDER_ARMING_TICKS + PALM_THUNDER_TAP_TICKS + 1;
		long charge = initialBaseCharge(spell);
		long fullCharge = fullStrengthBaseCharge(spell);
		int tick = 0;
		// Adds each tick's gain, clamped to the remaining gap. For GREAT_FIREBALL, 150 plus 20
		// ticks of 5 reaches 250, then eight ticks of 6 reach 298, and the next tick adds only 2,
		// so the method returns 29.
		for (; charge < fullCharge && tick < 10_000; tick++) {
			charge += Math.min(baseChargeGainAtTick(spell, tick), fullCharge - charge);
		}
		// Returns -1 when 10_000 ticks were not enough, which includes spells whose gain stays 0.
		return charge >= fullCharge ? tick : -1;
	}

	public static long genericDrain(int zeroBasedTick) {
		// Integer division gives the completed seconds. Example: tick 45 gives 2 seconds, so 5 + 4
		// = 9.
		long seconds = Math.max(0, zeroBasedTick) / 20L;
		return BASE_DRAIN + seconds * seconds;
	}

	public static long heavenPiercingConeDrain(int zeroBasedTick) {
		long seconds = Math.max(0, zeroBasedTick) / 20L;
		// Example at tick 45: 8 + 45/10 + 2*2*8 = 8 + 4 + 32 = 44.
		return 8L + Math.max(0, zeroBasedTick) / 10L + seconds * seconds * 8L;
	}

	/** Buddha Fire Lotus drain curve: 45 + 2t + 18s^2. */
	public static long buddhaFireLotusDrain(int zeroBasedTick) {
		long seconds = Math.max(0, zeroBasedTick) / 20L;
		// Example at tick 45: 45 + 90 + 18*4 = 207.
		return 45L + 2L * Math.max(0, zeroBasedTick) + 18L * seconds * seconds;
	}
}
