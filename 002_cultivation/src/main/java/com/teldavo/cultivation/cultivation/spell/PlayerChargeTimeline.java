package com.teldavo.cultivation.cultivation.spell;

import java.util.EnumSet;
import java.util.Set;

/**
 * Pure per-tick timeline for player-controlled spell windup.
 *
 * <p>Spells outside the finite full-windup set return -1 from {@link #fullChargeTicks(Spell)}
 * (0 for Taishang Life Balance).  The finite set has explicit tick costs here, so every caller
 * reads the same cumulative model.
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
     * Each member needs a positive target in fullStrengthBaseCharge; a target of zero would make
     * fullChargeTicks report 0.
     */
    private static final Set<Spell> FINITE_FULL_WINDUP = EnumSet.of(
            Spell.GREAT_FIREBALL, Spell.SWORD_CONVERGENCE, Spell.SKY_SPLITTING_SWORD_AURA,
            Spell.STAR_FALL, Spell.HEAVEN_PIERCING_CONE, Spell.BUDDHA_FIRE_LOTUS, Spell.TIME_STASIS,
            Spell.SEA_OF_OVERWHELMING_BLOOD, Spell.VOID_ESCAPE, Spell.PALM_THUNDER,
            Spell.CORE_SELF_DESTRUCT);

    private PlayerChargeTimeline() {}

    public static boolean hasFiniteFullWindup(Spell spell) {
        return spell != null && FINITE_FULL_WINDUP.contains(spell);
    }

    /**
     * Initial recorded charge per spell.  Damage spells start at their Qi cost; the remaining
     * finite-windup spells start at zero.
     */
    public static long initialBaseCharge(Spell spell) {
        if (spell == null) return 0L;
        return switch (spell) {
            case GREAT_FIREBALL, SWORD_CONVERGENCE, SKY_SPLITTING_SWORD_AURA, STAR_FALL,
                    HEAVEN_PIERCING_CONE, BUDDHA_FIRE_LOTUS, TIME_STASIS -> spell.qiCost();
            case SEA_OF_OVERWHELMING_BLOOD, VOID_ESCAPE, PALM_THUNDER, CORE_SELF_DESTRUCT -> 0L;
            default -> 0L;
        };
    }

    public static long fullStrengthBaseCharge(Spell spell) {
        if (spell == null) return 0L;
        return switch (spell) {
            case GREAT_FIREBALL -> 300L;
            case SWORD_CONVERGENCE -> 300L;
            case SKY_SPLITTING_SWORD_AURA -> 1000L;
            case STAR_FALL -> 1000L;
            case HEAVEN_PIERCING_CONE -> 600L;
            case BUDDHA_FIRE_LOTUS -> 1200L;
            case TIME_STASIS -> 1000L;
            case SEA_OF_OVERWHELMING_BLOOD -> 1000L;
            case CORE_SELF_DESTRUCT -> 1000L;
            case PALM_THUNDER -> 40L;
            case VOID_ESCAPE -> 100L;
            default -> 0L;
        };
    }

    /** Charge gained on local tick {@code zeroBasedTick} of the windup. */
    public static long baseChargeGainAtTick(Spell spell, int zeroBasedTick) {
        // Negative ticks are treated as tick 0.
        int tick = Math.max(0, zeroBasedTick);
        if (spell == null) return 0L;
        return switch (spell) {
            // 5 + floor(t/20)^2.
            case GREAT_FIREBALL, SWORD_CONVERGENCE -> genericDrain(tick);
            // This reuses the Time Stasis multiplier: tick 0 gains 5 * 20 = 100.
            case SKY_SPLITTING_SWORD_AURA -> genericDrain(tick) * (long) TIME_STASIS_DRAIN_MULTIPLIER;
            case STAR_FALL -> genericDrain(tick) * 2L;
            // 8 + t/10 + floor(t/20)^2*8.
            case HEAVEN_PIERCING_CONE -> heavenPiercingConeDrain(tick);
            // 45 + 2t + 18*floor(t/20)^2.
            case BUDDHA_FIRE_LOTUS -> buddhaFireLotusDrain(tick);
            case TIME_STASIS -> genericDrain(tick) * (long) TIME_STASIS_DRAIN_MULTIPLIER;
            // 100 on every 20th tick (local ticks 19, 39, ...).
            case SEA_OF_OVERWHELMING_BLOOD -> (tick + 1) % 20 == 0 ? 100L : 0L;
            // Always 10 per tick.
            case CORE_SELF_DESTRUCT -> Math.max(1L, 10L);
            case VOID_ESCAPE -> 1L;
            default -> 0L;
        };
    }

    /** Qi cost charged on the given tick, which may differ from the recorded charge gain. */
    public static long baseQiCostAtTick(Spell spell, int zeroBasedTick) {
        // Self-destruct builds 10 charge per tick but costs no Qi per tick.
        if (spell == Spell.CORE_SELF_DESTRUCT) return 0L;
        if (spell == Spell.GLACIER_BURIAL) return glacierBurialQiCostAtTick(zeroBasedTick);
        if (spell == Spell.PALM_THUNDER) {
            // The first 5 ticks are the free tap window. After that, the 40 arming ticks cost 10
            // Qi on arming ticks 1, 5, ..., 37 (local ticks 4, 8, ..., 40), for 100 Qi in total.
            int preparing = Math.max(0, zeroBasedTick + 1 - PALM_THUNDER_TAP_TICKS);
            return preparing > 0 && preparing <= PALM_THUNDER_ARMING_TICKS
                    && (preparing - 1) % 4 == 0 ? 10L : 0L;
        }
        // For every other spell, the Qi cost per tick equals the charge gained.
        return baseChargeGainAtTick(spell, zeroBasedTick);
    }

    /**
     * Per-tick Qi cost starting at 5 and growing by 35% (rounded up) for each completed second,
     * counting at most 256 seconds.  Saturates to {@link Long#MAX_VALUE} before the next step
     * could overflow.
     */
    public static long glacierBurialQiCostAtTick(int zeroBasedTick) {
        // Whole 20-tick spans, capped at 256, so cost stops rising after tick 5120.
        int spans = Math.min(256, Math.max(0, zeroBasedTick) / 20);
        long drain = GLACIER_BURIAL_BASE_QI_PER_TICK;
        for (int i = 0; i < spans; i++) {
            // This is the largest value for which drain * 135 + 99 still fits in a long.
            if (drain > 68_321_274_347_072_412L) return Long.MAX_VALUE;
            // Integer ceiling of drain * 1.35: 5 -> 7 -> 10 over the first two spans.
            drain = (drain * 135L + 99L) / 100L;
        }
        return Math.max(GLACIER_BURIAL_BASE_QI_PER_TICK, drain);
    }

    /**
     * @return ticks until full charge for finite-windup spells, 0 for Taishang Life Balance, and -1
     * for other spells or when full charge is not reached within 10000 ticks.
     */
    public static int fullChargeTicks(Spell spell) {
        if (!hasFiniteFullWindup(spell)) {
            return spell == Spell.TAISHANG_LIFE_BALANCE ? 0 : -1;
        }
        // Fixed length: 100 charge on local ticks 19, 39, ..., 199 reaches the 1000 target at
        // exactly 200 ticks.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) return SEA_CHANNEL_TICKS;
        // One charge per tick from 0 to the 100 target gives 100 ticks.
        if (spell == Spell.VOID_ESCAPE) return 100;
        if (spell == Spell.PALM_THUNDER) return 46;
        long charge = initialBaseCharge(spell);
        long target = fullStrengthBaseCharge(spell);
        int tick = 0;
        // The 10000-tick cap bounds the loop for gains that never reach the target.
        while (charge < target && tick < 10_000) {
            // The last tick's gain is clamped so charge stops exactly at the target.
            charge += Math.min(baseChargeGainAtTick(spell, tick), target - charge);
            tick++;
        }
        return charge >= target ? tick : -1;
    }

    public static long genericDrain(int zeroBasedTick) {
        // Whole seconds of windup: tick 45 gives 2 seconds and a gain of 5 + 4 = 9.
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        return BASE_DRAIN + seconds * seconds;
    }

    public static long heavenPiercingConeDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        // Tick 45 gives 8 + 4 + 2 * 2 * 8 = 44.
        return 8L + Math.max(0, zeroBasedTick) / 10L + seconds * seconds * 8L;
    }

    public static long buddhaFireLotusDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        // Tick 45 gives 45 + 90 + 18 * 4 = 207.
        return 45L + 2L * Math.max(0, zeroBasedTick) + 18L * seconds * seconds;
    }
}
