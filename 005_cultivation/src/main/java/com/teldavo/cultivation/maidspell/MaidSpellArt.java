/*
 * Binds each maid art to its Spell, a visual id and a cooldown in ticks, holds shared tuning
 * constants, and gives the timing curves for the wine and snow immortal arts. Visual ids match the
 * declaration order 0 to 6, which byVisualId relies on.
 */
package com.teldavo.cultivation.maidspell;

import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.spell.Spell;

import org.jetbrains.annotations.Nullable;

public enum MaidSpellArt {
	FOX_PUNCH(Spell.MAID_FOX_PUNCH, 0, 20),
	SCATTER_FIRE(Spell.MAID_SCATTER_FIRE, 1, 60),
	SCATTER_ICE(Spell.MAID_SCATTER_ICE, 2, 60),
	EVASIVE_BLINK(Spell.MAID_EVASIVE_BLINK, 3, 20),
	RED_FIRE_DOMAIN(Spell.MAID_RED_FIRE_DOMAIN, 4, 260),
	WINE_IMMORTAL_FIRE_RAIN(Spell.MAID_WINE_IMMORTAL_FIRE_RAIN, 5, 440),
	SNOW_IMMORTAL_GLACIER(Spell.MAID_SNOW_IMMORTAL_GLACIER, 6, 440);

	public static final int RISE_TICKS = 80;
	public static final double RISE_HEIGHT = 24.0;
	public static final int DESCENT_TICKS = 80;
	public static final int WINE_CHARGE_TICKS = 120, SNOW_START_TICKS = 100;
	public static final int WINE_BALL_COUNT = 24, IMMORTAL_DURATION_TICKS = 440;
	public static final int CLOUD_RADIUS = 170, CLOUD_HEIGHT = 120;
	public static final int SNOW_RADIUS = 170, SNOW_SHARD_LIMIT = 96;
	public static final int DOMAIN_RADIUS = 16, DOMAIN_DURATION_TICKS = 240;
	public static final int SCATTER_DURATION_TICKS = 80, MAX_CASTS_PER_LEVEL = 8;
	public static final int MAX_TERRAIN_WRITES_PER_LEVEL_TICK = 256;
	public static final int TERRAIN_WRITES_PER_CAST_TICK = 48;
	public static final int MAX_VICTIMS_PER_PULSE = 64;

	private final Spell spell;
	private final byte visualId;
	private final int cooldown;
	MaidSpellArt(Spell spell, int visualId, int cooldown) {
		this.spell = spell; this.visualId = (byte) visualId; this.cooldown = cooldown;
	}

	public Spell spell() { return spell; }
	public byte visualId() { return visualId; }
	public int cooldownTicks() { return cooldown; }
	/**
	 * Only these two arts use the long lifetime, the hold phase and the area pulse in the
	 * projectile.
	 */
	public boolean immortal() {
		return this == WINE_IMMORTAL_FIRE_RAIN || this == SNOW_IMMORTAL_GLACIER;
	}

	public boolean allows(MaidCultivationState.Lineage lineage) {
		return switch (this) {
			// Fox punch and blink need any non-human lineage; each elemental art needs its
			// matching fox lineage.
			case FOX_PUNCH, EVASIVE_BLINK -> lineage != MaidCultivationState.Lineage.HUMAN;
			case SCATTER_FIRE, RED_FIRE_DOMAIN, WINE_IMMORTAL_FIRE_RAIN -> lineage == MaidCultivationState.Lineage.WINE_FOX;
			case SCATTER_ICE, SNOW_IMMORTAL_GLACIER -> lineage == MaidCultivationState.Lineage.SNOW_FOX;
		};
	}

	/**
	 * Returns null when no art wraps the given spell.
	 */
	public static @Nullable MaidSpellArt of(Spell spell) {
		for (MaidSpellArt art : values()) if (art.spell == spell) return art;
		return null;
	}

	/**
	 * Indexes by declaration order, so it works only while each visualId equals its art's
	 * position.
	 */
	public static @Nullable MaidSpellArt byVisualId(int id) {
		return id >= 0 && id < values().length ? values()[id] : null;
	}

	public static double wineFallSpeed(int releasedAge) {
		return Math.min(3.4, .08 + Math.max(0, releasedAge) * .06);
	}

	public static double snowStrength(double age) {
		// Rises linearly from 0 at age 100 to 1 at age 210; at age 155 it is 0.5, so snowRadius
		// gives about 120.
		return Math.max(0, Math.min(1, (age - SNOW_START_TICKS) / 110.0));
	}

	public static double snowRadius(double age) {
		return SNOW_RADIUS * Math.sqrt(snowStrength(age));
	}

	public static double snowAngle(double age) {
		double t = Math.max(0, age - SNOW_START_TICKS);
		double slow = Math.min(t, 110);
		// The quadratic part speeds up over the first 110 ticks to 0.0318 per tick, and the linear
		// extra keeps that same rate after.
		return .012 * t + .00009 * slow * slow + .0198 * Math.max(0, t - 110);
	}

	public static double wineRadius(double finalRadius, int age, int holdTicks) {
		// The max of 1 guards against a zero holdTicks.
		return finalRadius * Math.min(1, Math.max(.04, age / (double) Math.max(1, holdTicks)));
	}
}
