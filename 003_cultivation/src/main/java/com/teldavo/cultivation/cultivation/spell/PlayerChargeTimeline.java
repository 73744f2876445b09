/*
 * Models how player spells charge over zero-based ticks: where charge starts, the full-strength
 * target, the charge gained and the qi spent on each tick, and how many ticks it takes to reach
 * full strength. fullChargeTicks replays the schedule, starting from initialBaseCharge and adding
 * baseChargeGainAtTick until fullStrengthBaseCharge is met. baseQiCostAtTick charges the same
 * amount as the gain, except for spells that have their own cost schedules. Everything is static
 * and stateless, and the gain and cost helpers treat negative ticks as tick zero.
 */
package com.teldavo.cultivation.cultivation.spell;

import java.util.EnumSet;
import java.util.Set;

public final class PlayerChargeTimeline {
    public static final int SEA_CHANNEL_TICKS = 200;
    public static final int PALM_THUNDER_TAP_TICKS = 5;
    public static final int PALM_THUNDER_ARMING_TICKS = 40;
    public static final int GLACIER_BURIAL_NPC_CHANNEL_TICKS = 100;
    public static final long GLACIER_BURIAL_BASE_QI_PER_TICK = 5L;

    private static final int TIME_STASIS_DRAIN_MULTIPLIER = 20;
    private static final int BASE_DRAIN = 5;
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
            Spell.NATAL_SWORD_DHARMA
    );

    private PlayerChargeTimeline() {
    }

    public static boolean hasFiniteFullWindup(Spell spell) {
        return spell != null && FINITE_FULL_WINDUP.contains(spell);
    }

    /**
     * These spells begin already holding their qi cost and all others begin at zero, so
     * fullChargeTicks only has to cover the gap up to the target.
     */
    public static long initialBaseCharge(Spell spell) {
        if (spell == null) return 0L;
        return switch (spell) {
            case INK_SEAL -> spell.qiCost();
            case GREAT_FIREBALL, SWORD_CONVERGENCE, SKY_SPLITTING_SWORD_AURA, STAR_FALL, HEAVEN_PIERCING_CONE,
                    BUDDHA_FIRE_LOTUS, TIME_STASIS, NATAL_SWORD_DHARMA -> spell.qiCost();
            default -> 0L;
        };
    }

    public static long fullStrengthBaseCharge(Spell spell) {
        if (spell == null) return 0L;
        return switch (spell) {
            case GREAT_FIREBALL, SWORD_CONVERGENCE -> 300L;
            case SKY_SPLITTING_SWORD_AURA -> 1000L;
            case STAR_FALL, TIME_STASIS, SEA_OF_OVERWHELMING_BLOOD -> 1000L;
            case HEAVEN_PIERCING_CONE -> 600L;
            case BUDDHA_FIRE_LOTUS -> 1200L;
            case NATAL_SWORD_DHARMA -> Spell.NATAL_SWORD_DHARMA.qiCost() + 100L;
            case CORE_SELF_DESTRUCT -> 1000L;
            case PALM_THUNDER -> 40L;
            case VOID_ESCAPE -> 100L;
            default -> 0L;
        };
    }

    /**
     * STAR_FALL at tick 45 is in second 2, so genericDrain gives 5 + 4 = 9 and the gain is 18.
     * SEA_OF_OVERWHELMING_BLOOD gains 100 only on ticks 19, 39, 59 and so on, which is ten times
     * over its 200-tick channel and exactly its 1000 target.
     */
    public static long baseChargeGainAtTick(Spell spell, int zeroBasedTick) {
        int tick = Math.max(0, zeroBasedTick);
        if (spell == null) return 0L;
        return switch (spell) {
            case GREAT_FIREBALL, SWORD_CONVERGENCE -> genericDrain(tick);
            case SKY_SPLITTING_SWORD_AURA -> genericDrain(tick) * TIME_STASIS_DRAIN_MULTIPLIER;
            case STAR_FALL -> genericDrain(tick) * 2L;
            case HEAVEN_PIERCING_CONE -> heavenPiercingConeDrain(tick);
            case BUDDHA_FIRE_LOTUS -> buddhaFireLotusDrain(tick);
            case TIME_STASIS -> genericDrain(tick) * TIME_STASIS_DRAIN_MULTIPLIER;
            case NATAL_SWORD_DHARMA -> 2L;
            case SEA_OF_OVERWHELMING_BLOOD -> ((tick + 1) % 20) == 0 ? 100L : 0L;
            case CORE_SELF_DESTRUCT -> Math.max(1L, 10L);
            case VOID_ESCAPE -> 1L;
            default -> 0L;
        };
    }

    public static long baseQiCostAtTick(Spell spell, int zeroBasedTick) {
        if (spell == Spell.CORE_SELF_DESTRUCT) return 0L;
        if (spell == Spell.GLACIER_BURIAL) return glacierBurialQiCostAtTick(zeroBasedTick);
        if (spell == Spell.PALM_THUNDER) {
            // PALM_THUNDER is free for its 5 tap ticks, then costs 10 on every fourth arming tick:
            // ticks 5, 9, ..., 41, which is ten charges and 100 qi in all.
            int preparing = Math.max(0, zeroBasedTick + 1 - PALM_THUNDER_TAP_TICKS);
            return preparing > 0 && preparing <= PALM_THUNDER_ARMING_TICKS && ((preparing - 1) % 4) == 0 ? 10L : 0L;
        }
        return baseChargeGainAtTick(spell, zeroBasedTick);
    }

    public static long glacierBurialQiCostAtTick(int zeroBasedTick) {
        // The per-tick rate grows by 35% (rounded up) for each completed second, up to 256 seconds.
        int completedSeconds = Math.min(256, Math.max(0, zeroBasedTick) / 20);
        long rate = GLACIER_BURIAL_BASE_QI_PER_TICK;
        for (int second = 0; second < completedSeconds; second++) {
            // Saturate before rate * 135 could overflow.
            if (rate > 68321274347072412L) {
                return Long.MAX_VALUE;
            }
            // Starting from 5, one second gives (675 + 99) / 100 = 7 and two give (945 + 99) / 100
            // = 10; the +99 makes every step add at least one.
            rate = (rate * 135L + 99L) / 100L;
        }
        return Math.max(GLACIER_BURIAL_BASE_QI_PER_TICK, rate);
    }

    /**
     * CORE_SELF_DESTRUCT starts at 0 and gains 10 a tick, so it needs 100 ticks to reach 1000. The
     * last step is clamped to the target, a spell already at its target returns 0, and one still
     * short after 10000 ticks returns -1.
     */
    public static int fullChargeTicks(Spell spell) {
        if (spell == Spell.INK_SEAL) return 100;
        if (!hasFiniteFullWindup(spell)) return spell == Spell.TAISHANG_LIFE_BALANCE ? 0 : -1;
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) return SEA_CHANNEL_TICKS;
        if (spell == Spell.VOID_ESCAPE) return 100;
        if (spell == Spell.PALM_THUNDER) return PALM_THUNDER_TAP_TICKS + PALM_THUNDER_ARMING_TICKS + 1;
        long charge = initialBaseCharge(spell);
        long target = fullStrengthBaseCharge(spell);
        int tick = 0;
        while (charge < target && tick < 10000) {
            charge += Math.min(baseChargeGainAtTick(spell, tick), target - charge);
            tick++;
        }
        return charge >= target ? tick : -1;
    }

    /**
     * Grows with squared whole seconds: 5 for ticks 0-19, 6 at tick 20, 9 at tick 40 and 14 at
     * tick 60.
     */
    public static long genericDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        return BASE_DRAIN + seconds * seconds;
    }

    public static long heavenPiercingConeDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        // Tick 25 gives 8 + 2 + 1·1·8 = 18.
        return 8L + Math.max(0, zeroBasedTick) / 10L + seconds * seconds * 8L;
    }

    public static long buddhaFireLotusDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        // Tick 20 gives 45 + 40 + 18 = 103.
        return 45L + 2L * Math.max(0, zeroBasedTick) + 18L * seconds * seconds;
    }
}
