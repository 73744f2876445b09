/*
 * Describes how charge builds tick by tick for charged spells. Per-tick gain curves feed
 * fullChargeTicks, which simulates accumulation from initialBaseCharge up to
 * fullStrengthBaseCharge to find how many ticks a full windup takes. baseQiCostAtTick reuses those
 * curves as Qi spent per tick, with separate schedules for Palm Thunder, Glacier Burial and Core
 * Self Destruct. Nothing here holds state, and methods that take a tick treat negative ticks as
 * tick zero.
 */
package com.teldavo.cultivation.cultivation.spell;

import java.util.EnumSet;
import java.util.Set;

public final class PlayerChargeTimeline {
    public static final int SEA_CHANNEL_TICKS = 200;
    public static final int PALM_THUNDER_TAP_TICKS = 5;
    /**
     * Arming lasts 40 ticks, following the 5-tick tap window.
     */
    public static final int PALM_THUNDER_ARMING_TICKS = 8 * 5;

    public static final int GLACIER_BURIAL_NPC_CHANNEL_TICKS = 5 * 20;
    public static final long GLACIER_BURIAL_BASE_QI_PER_TICK = 5L;

    private static final int TIME_STASIS_DRAIN_MULTIPLIER = 20;
    private static final int BASE_DRAIN = 5;
    /**
     * Spells whose windup reaches full strength in bounded time; fullChargeTicks returns -1 for
     * any spell outside this set except TAISHANG_LIFE_BALANCE, which gets 0.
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
            Spell.CORE_SELF_DESTRUCT
    );

    private PlayerChargeTimeline() {
    }

    public static boolean hasFiniteFullWindup(Spell spell) {
        return spell != null && FINITE_FULL_WINDUP.contains(spell);
    }

    /**
     * Seven spells start their windup already holding their own Qi cost; every other spell starts
     * from zero.
     */
    public static long initialBaseCharge(Spell spell) {
        if (spell == null) {
            return 0L;
        }
        return switch (spell) {
            case GREAT_FIREBALL, SWORD_CONVERGENCE, SKY_SPLITTING_SWORD_AURA,
                    STAR_FALL, HEAVEN_PIERCING_CONE, BUDDHA_FIRE_LOTUS, TIME_STASIS ->
                    spell.qiCost();
            default -> 0L;
        };
    }

    public static long fullStrengthBaseCharge(Spell spell) {
        if (spell == null) {
            return 0L;
        }
        return switch (spell) {
            case GREAT_FIREBALL, SWORD_CONVERGENCE, SKY_SPLITTING_SWORD_AURA -> 3000L;
            case STAR_FALL, TIME_STASIS, SEA_OF_OVERWHELMING_BLOOD -> 10000L;
            case HEAVEN_PIERCING_CONE -> 6000L;
            case BUDDHA_FIRE_LOTUS -> 12000L;
            case CORE_SELF_DESTRUCT -> 1000L;
            case PALM_THUNDER -> 40L;
            case VOID_ESCAPE -> 100L;
            default -> 0L;
        };
    }

    /**
     * Gain added on a given tick. For example, GREAT_FIREBALL at tick 45 is in second 2 and gains
     * 5 + 4 = 9, SKY_SPLITTING_SWORD_AURA gains 180, and SEA_OF_OVERWHELMING_BLOOD gains 1000 only
     * on ticks 19, 39 and so on.
     */
    public static long baseChargeGainAtTick(Spell spell, int zeroBasedTick) {
        int tick = Math.max(0, zeroBasedTick);
        if (spell == null) {
            return 0L;
        }
        return switch (spell) {
            case GREAT_FIREBALL, SWORD_CONVERGENCE -> genericDrain(tick);
            case SKY_SPLITTING_SWORD_AURA -> genericDrain(tick) * 20L;
            case STAR_FALL -> genericDrain(tick) * 2L;
            case HEAVEN_PIERCING_CONE -> heavenPiercingConeDrain(tick);
            case BUDDHA_FIRE_LOTUS -> buddhaFireLotusDrain(tick);
            case TIME_STASIS -> genericDrain(tick) * TIME_STASIS_DRAIN_MULTIPLIER;
            case SEA_OF_OVERWHELMING_BLOOD -> (tick + 1) % 20 == 0 ? 1000L : 0L;
            case CORE_SELF_DESTRUCT -> Math.max(1L, 10L);
            case VOID_ESCAPE -> 10L;
            default -> 0L;
        };
    }

    /**
     * Palm Thunder charges 10 Qi whenever the preparing count (tick minus 4) is 1, 5, ..., 37.
     * That is ticks 5, 9, ..., 41, ten payments totalling 100.
     */
    public static long baseQiCostAtTick(Spell spell, int zeroBasedTick) {
        if (spell == Spell.CORE_SELF_DESTRUCT) {
            return 0L;
        }
        if (spell == Spell.GLACIER_BURIAL) {
            return glacierBurialQiCostAtTick(zeroBasedTick);
        }
        if (spell == Spell.PALM_THUNDER) {
            int preparing = Math.max(0, zeroBasedTick + 1 - PALM_THUNDER_TAP_TICKS);
            return preparing > 0
                    && preparing <= PALM_THUNDER_ARMING_TICKS
                    && (preparing - 1) % 4 == 0
                    ? 100L / 10L
                    : 0L;
        }
        return baseChargeGainAtTick(spell, zeroBasedTick);
    }

    public static long glacierBurialQiCostAtTick(int zeroBasedTick) {
        // The rate starts at 5 per tick and grows 35% per completed second, rounded up by the +99.
        // After one second it is 7 (774/100), and after two seconds it is 10 (1044/100).
        int completedSeconds = Math.min(256, Math.max(0, zeroBasedTick) / 20);
        long rate = GLACIER_BURIAL_BASE_QI_PER_TICK;
        for (int second = 0; second < completedSeconds; second++) {
            // Returns Long.MAX_VALUE before the multiplication could overflow; seconds are also
            // capped at 256.
            if (rate > (Long.MAX_VALUE - 99L) / 135L) {
                return Long.MAX_VALUE;
            }
            rate = (rate * 135L + 99L) / 100L;
        }
        return Math.max(GLACIER_BURIAL_BASE_QI_PER_TICK, rate);
    }

    public static int fullChargeTicks(Spell spell) {
        if (!hasFiniteFullWindup(spell)) {
            return spell == Spell.TAISHANG_LIFE_BALANCE ? 0 : -1;
        }
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            return SEA_CHANNEL_TICKS;
        }
        if (spell == Spell.VOID_ESCAPE) {
            return 100;
        }
        if (spell == Spell.PALM_THUNDER) {
            return PALM_THUNDER_TAP_TICKS + PALM_THUNDER_ARMING_TICKS + 1;
        }
        // Simulates the windup tick by tick, giving up after 10000 ticks. CORE_SELF_DESTRUCT, for
        // example, starts at 0 and gains 10 per tick toward 1000, which takes 100 ticks.
        long charge = initialBaseCharge(spell);
        long target = fullStrengthBaseCharge(spell);
        int tick = 0;
        while (charge < target && tick < 10000) {
            // The min clamps only the final step so charge lands exactly on target instead of
            // overshooting.
            charge += Math.min(baseChargeGainAtTick(spell, tick), target - charge);
            tick++;
        }
        return charge >= target ? tick : -1;
    }

    /**
     * Base drain plus the square of whole seconds elapsed, so tick 59 (second 2) gives 5 + 4 = 9.
     */
    public static long genericDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        return BASE_DRAIN + seconds * seconds;
    }

    public static long heavenPiercingConeDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        // At tick 30 this is 8 + 3 + 8 = 19, since one whole second has passed and there are three
        // whole ten-tick steps.
        return 8L + Math.max(0, zeroBasedTick) / 10L + seconds * seconds * 8L;
    }

    public static long buddhaFireLotusDrain(int zeroBasedTick) {
        long seconds = Math.max(0, zeroBasedTick) / 20L;
        // At tick 20 this is 45 + 40 + 18 = 103, growing both linearly per tick and quadratically
        // per second.
        return 45L + 2L * Math.max(0, zeroBasedTick) + 18L * seconds * seconds;
    }
}
