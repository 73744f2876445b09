/*
 * Holds the balance numbers and formulas for custom spells and realm scaling: how many custom
 * spells each realm can hold or learn, the qi and lifespan costs of casting and creating them,
 * realm damage and health factors, beast multipliers and fixed spell damage values. Qi cost
 * helpers use saturating long arithmetic, so huge plan costs clamp to Long.MAX_VALUE instead of
 * wrapping negative. Creation is affordable only when its age cost in ticks is strictly below the
 * lifespan left above a safety margin. Realm tables are indexed by the realm ordinal clamped into
 * the table, except Loose Immortal, which is indexed by its tribulation count.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SpellBalanceTable {
    /**
     * Scales the rider cap in realmCappedRiderLimit, so a capped bonus can reach half of tierBase
     * times the realm damage factor.
     */
    public static final double CAPPED_RIDER_REALM_FRACTION = 0.5D;
    private static final double PERCENT_DENOMINATOR = 100.0D;
    public static final double SPELL_CAST_QI_MULTIPLIER = 2.5D;
    public static final long SPELL_CREATION_QI_MULTIPLIER = 10L;
    public static final int SPELL_MAX_COMPLEXITY_COST = 12;
    public static final int SPELL_CREATION_AGE_BASE_TENTHS = 4; // 0.4 years
    public static final int SPELL_CREATION_AGE_PER_SLOT_TENTHS = 2; // 0.2 years
    /**
     * Years held back from the lifespan cap; creation may never eat into this margin.
     */
    public static final int SPELL_CREATION_LIFESPAN_SAFETY_YEARS = 5;
    /**
     * Subtracted before rounding up, so a remaining tick count that floating point leaves a hair
     * above a whole number rounds to that number rather than one tick more.
     */
    private static final double SPELL_CREATION_AGE_BOUNDARY_TOLERANCE_TICKS = 1.0E-6D;
    /**
     * The first two capacities are returned only by customSpellLearnCapacity; the rest are shared
     * with customSpellCapacity.
     */
    public static final int CUSTOM_SPELL_CAPACITY_QI_REFINING = 1;
    public static final int CUSTOM_SPELL_CAPACITY_FOUNDATION_BUILDING = 2;
    public static final int CUSTOM_SPELL_CAPACITY_GOLDEN_CORE = 4;
    public static final int CUSTOM_SPELL_CAPACITY_NASCENT_SOUL = 6;
    public static final int CUSTOM_SPELL_CAPACITY_SOUL_FORMATION = 8;
    public static final int CUSTOM_SPELL_CAPACITY_VOID_REFINING = 10;
    public static final int CUSTOM_SPELL_CAPACITY_BODY_INTEGRATION = 12;
    public static final int CUSTOM_SPELL_CAPACITY_MAHAYANA = 14;
    public static final int CUSTOM_SPELL_CAPACITY_TRIBULATION = 16;

    private SpellBalanceTable() {
    }

    /**
     * Null and any realm not listed fall through to 0, which includes Qi Refining and Foundation
     * Building; the three realms from Tribulation Transcendence up share the top value of 16.
     */
    public static int customSpellCapacity(Realm realm) {
        if (realm == null) {
            return 0;
        }
        return switch (realm) {
            case GOLDEN_CORE -> CUSTOM_SPELL_CAPACITY_GOLDEN_CORE;
            case NASCENT_SOUL -> CUSTOM_SPELL_CAPACITY_NASCENT_SOUL;
            case SOUL_FORMATION -> CUSTOM_SPELL_CAPACITY_SOUL_FORMATION;
            case VOID_REFINING -> CUSTOM_SPELL_CAPACITY_VOID_REFINING;
            case BODY_INTEGRATION -> CUSTOM_SPELL_CAPACITY_BODY_INTEGRATION;
            case MAHAYANA -> CUSTOM_SPELL_CAPACITY_MAHAYANA;
            case TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, LOOSE_IMMORTAL -> CUSTOM_SPELL_CAPACITY_TRIBULATION;
            default -> 0;
        };
    }

    /**
     * Differs from customSpellCapacity only for the two lowest realms, which can learn 1 and 2
     * custom spells while their customSpellCapacity is 0.
     */
    public static int customSpellLearnCapacity(Realm realm) {
        if (realm == null) {
            return 0;
        }
        return switch (realm) {
            case QI_REFINING -> CUSTOM_SPELL_CAPACITY_QI_REFINING;
            case FOUNDATION_BUILDING -> CUSTOM_SPELL_CAPACITY_FOUNDATION_BUILDING;
            default -> customSpellCapacity(realm);
        };
    }

    /**
     * Computes 2.5x in integers by adding double the cost to half of it rounded up: a plan cost of
     * 7 gives 14 + (3 + 1) = 18 for 17.5. Zero or negative costs are free.
     */
    public static long customSpellCastQiCost(long planQiCost) {
        if (planQiCost <= 0L) {
            return 0L;
        }
        long doubled = saturatedMultiply(planQiCost, 2L);
        long halfRoundedUp = saturatedAdd(planQiCost / 2L, planQiCost % 2L);
        // 2.5x the plan cost with the half rounded up, saturating instead of overflowing.
        return saturatedAdd(doubled, halfRoundedUp);
    }

    /**
     * Ten times the plan cost, e.g. 50 becomes 500; a non-positive plan costs nothing and large
     * ones saturate.
     */
    public static long customSpellCreationQiCost(long planQiCost) {
        return planQiCost <= 0L ? 0L : saturatedMultiply(planQiCost, SPELL_CREATION_QI_MULTIPLIER);
    }

    /**
     * Age cost in tenths of a year is 4 + 2 per glyph slot, so 3 slots cost 10 tenths, one year. A
     * negative count returns Integer.MAX_VALUE, which the tick version turns into an unaffordable
     * cost.
     */
    public static int customSpellCreationAgeCostTenths(int glyphSlotCount) {
        if (glyphSlotCount < 0) {
            return Integer.MAX_VALUE;
        }
        // Computed in long so a large slot count cannot overflow int before the clamp below.
        long tenths = (long) SPELL_CREATION_AGE_BASE_TENTHS
                + (long) glyphSlotCount * SPELL_CREATION_AGE_PER_SLOT_TENTHS;
        return tenths >= (long) Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) tenths;
    }

    /**
     * Three slots give 10 x 2400 = 24000 ticks. The Integer.MAX_VALUE sentinel maps to
     * Long.MAX_VALUE, which can never be strictly below any budget.
     */
    public static long customSpellCreationAgeCostTicks(int glyphSlotCount) {
        int tenths = customSpellCreationAgeCostTenths(glyphSlotCount);
        if (tenths == Integer.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // 2400 ticks per tenth of a year
        return saturatedMultiply(tenths, 2400L);
    }

    /**
     * For a negative slot count this reports the sentinel divided by ten rather than a real cost.
     */
    public static double customSpellCreationAgeCostYears(int glyphSlotCount) {
        return customSpellCreationAgeCostTenths(glyphSlotCount) / 10.0D;
    }

    /**
     * Ticks left before the lifespan cap minus the safety years, at 24000 ticks per year: a cap of
     * 100 and bone age 90 leave 5 years, or 120000 ticks. Null data or data without a chosen
     * identity gets 0, so no cost passes.
     */
    public static long customSpellCreationAgeBudgetExclusiveTicks(CultivationData data) {
        if (data == null || !data.hasChosenIdentity()) {
            return 0L;
        }
        double remainingYears = LifespanHelper.lifespanCap(data)
                - SPELL_CREATION_LIFESPAN_SAFETY_YEARS
                - data.getBoneAge();
        // NaN, infinite or used-up margins all yield an empty budget.
        if (!Double.isFinite(remainingYears) || remainingYears <= 0.0D) {
            return 0L;
        }
        double remainingTicks = remainingYears * 24000.0D;
        if (remainingTicks >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, (long) Math.ceil(remainingTicks - SPELL_CREATION_AGE_BOUNDARY_TOLERANCE_TICKS));
    }

    /**
     * Strict less-than makes the budget exclusive: with 120000 ticks left, a cost of exactly
     * 120000 is refused. Any non-negative slot count costs at least 9600 ticks, so an empty budget
     * always refuses.
     */
    public static boolean canAffordCustomSpellCreationAge(CultivationData data, int glyphSlotCount) {
        long costTicks = customSpellCreationAgeCostTicks(glyphSlotCount);
        long budgetExclusiveTicks = customSpellCreationAgeBudgetExclusiveTicks(data);
        return costTicks < budgetExclusiveTicks;
    }

    /**
     * Non-positive inputs give 0 instead of a negative product; overflow is detected by dividing
     * before multiplying.
     */
    private static long saturatedMultiply(long value, long multiplier) {
        if (value <= 0L || multiplier <= 0L) {
            return 0L;
        }
        if (value > Long.MAX_VALUE / multiplier) {
            return Long.MAX_VALUE;
        }
        return value * multiplier;
    }

    /**
     * A negative operand also returns Long.MAX_VALUE; callers in this class pass only non-negative
     * values.
     */
    private static long saturatedAdd(long left, long right) {
        if (left < 0L || right < 0L || left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    // realmDamageFactor 档位：按 Realm 序号索引；LOOSE_IMMORTAL 按散仙天劫次数索引。
    private static final double[] REALM_FACTORS = {
            1.0D, 1.0D, 1.35D, 1.8D, 2.4D, 3.2D, 4.2D, 5.6D, 7.4D, 9.7D, 15.0D
    };

    /**
     * Indexed by tribulation count clamped to 0..9; counts 0 and 1 share 11.0, and counts above 9
     * stay at 19.0.
     */
    private static final double[] LOOSE_IMMORTAL_FACTORS = {
            11.0D, 11.0D, 12.5D, 13.0D, 14.0D, 14.5D, 15.0D, 16.0D, 17.0D, 19.0D
    };

    public static final double APTITUDE_BONUS_CAP = 1.5D;
    public static final double CULTIVATION_BONUS_CAP = 2.0D;
    public static final double STATUS_BONUS_CAP = 1.0D;
    /**
     * Keeps bucket results at 0.1 or more no matter how many penalties are summed.
     */
    private static final double BUCKET_FLOOR = -0.9D;

    public static final int POWER_BONUS_PERCENT_CAP = 2000;

    public static final long SKY_SPLITTING_MEGA_MIN_CHARGE = 1000L; // 满蓄 1000 qi
    public static final float SKY_SPLITTING_BASE_DAMAGE = 200.0F; // 基础伤害
    public static final double SKY_SPLITTING_DAMAGE_PER_CHARGED_QI = 0.1D; // 每蓄散灵气追加 0.1 点
    public static final float SKY_SPLITTING_FULL_CHARGE_DAMAGE = 300.0F; // = base + 0.1 × 1000

    public static final float METEOR_MEGA_DIRECT_DAMAGE = 400.0F;
    public static final float METEOR_MEGA_SHOCKWAVE_DAMAGE = 80.0F;

    public static final float FIVE_PEAKS_FUSION_DAMAGE = 250.0F;

    public static final float LIGHTNING_BOLT_BASE_DAMAGE = 8.0F;

    public static final float CORE_SELF_DESTRUCT_FLAT = 100.0F;
    public static final float CORE_SELF_DESTRUCT_PER_REALM_POWER_SQ = 50.0F;

    public static final double HEAVEN_PIERCING_CONE_BASE_DAMAGE_CAP = 300.0D;

    public static final float SWORD_AURA_BLOCK_AOE_DAMAGE = 30.0F;

    /**
     * The Loose Immortal check runs before the ordinal lookup, so that realm never reads
     * REALM_FACTORS. Ordinals past the table reuse its last entry, 15.0; Loose Immortal with 4
     * tribulations gives 14.0, and negative counts give 11.0.
     */
    public static double realmDamageFactor(Realm realm, int looseImmortalTribulations) {
        if (realm == null) {
            return 1.0D;
        } else if (realm == Realm.LOOSE_IMMORTAL) {
            int level = Math.max(0, Math.min(LOOSE_IMMORTAL_FACTORS.length - 1, looseImmortalTribulations));
            return LOOSE_IMMORTAL_FACTORS[level];
        } else {
            int ordinal = Math.max(0, Math.min(REALM_FACTORS.length - 1, realm.ordinal()));
            return REALM_FACTORS[ordinal];
        }
    }

    /**
     * Players read their cultivation capability and fall back to 1.0 when it is absent; wandering
     * cultivators read their own fields; every other entity gets 1.0.
     */
    public static double realmDamageFactor(LivingEntity owner) {
        if (owner instanceof Player player) {
            CultivationData data = (CultivationData) CultivationCapability.get(player).orElse(null);
            return data == null ? 1.0D : realmDamageFactor(data.getRealm(), data.getLooseImmortalTribulations());
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            return realmDamageFactor(npc.getRealm(), npc.getLooseImmortalTribulations());
        } else {
            return 1.0D;
        }
    }

    /**
     * A tier base of 20 with factor 2.4 gives 20 x 2.4 x 0.5 = 24. Non-finite or non-positive
     * bases give 0, and the result is clamped into the float range.
     */
    public static float realmCappedRiderLimit(LivingEntity owner, double tierBase) {
        if (!Double.isFinite(tierBase) || tierBase <= 0.0D) {
            return 0.0F;
        } else {
            double cap = tierBase * realmDamageFactor(owner) * CAPPED_RIDER_REALM_FRACTION;
            return (float) Math.min((double) Float.MAX_VALUE, Math.max(0.0D, cap));
        }
    }

    /**
     * Takes the smaller of the percentage bonus and the realm cap: 80 damage at 25% gives 20,
     * below a cap of 24, so 20 is returned.
     */
    public static float realmCappedFinalDamageBonus(LivingEntity owner,
                                                    float finalDamage,
                                                    double percent,
                                                    double tierBase) {
        if (!Float.isFinite(finalDamage) || finalDamage <= 0.0F || !Double.isFinite(percent) || percent <= 0.0D) {
            return 0.0F;
        }
        double proportional = finalDamage * percent / PERCENT_DENOMINATOR;
        return (float) Math.min(proportional, realmCappedRiderLimit(owner, tierBase));
    }

    /**
     * No input checks; the base is scaled by the owner's factor, e.g. 30 at factor 2.4 becomes 72.
     */
    public static float realmScaledFlatDamage(LivingEntity owner, float base) {
        return (float) (base * realmDamageFactor(owner));
    }

    /**
     * Adds each multiplier's excess over 1 instead of multiplying, with negatives read as 0 and
     * non-finite ones skipped, then clamps the sum to [-0.9, cap]. With cap 1.5, inputs 1.5 and
     * 1.3 sum to 0.8 for 1.8; inputs 0.5 and 0.2 sum to -1.3, floored to 0.1.
     */
    public static double bucket(double cap, double... multipliers) {
        double sum = 0.0D;
        for (double m : multipliers) {
            if (Double.isFinite(m)) {
                sum += Math.max(0.0D, m) - 1.0D;
            }
        }
        return 1.0D + Math.max(BUCKET_FLOOR, Math.min(cap, sum));
    }

    /**
     * Negative charge counts as none; 1000 qi gives 200 + 100 = 300, matching
     * SKY_SPLITTING_FULL_CHARGE_DAMAGE, and charge above that keeps adding damage.
     */
    public static float skySplittingChargedBaseDamage(long chargedQi) {
        double charged = Math.max(0L, chargedQi);
        double damage = SKY_SPLITTING_BASE_DAMAGE + charged * SKY_SPLITTING_DAMAGE_PER_CHARGED_QI;
        return damage >= (double) Float.MAX_VALUE ? Float.MAX_VALUE : (float) damage;
    }

    /** Deprecated compatibility wrapper for {@link #skySplittingChargedBaseDamage(long)}. */
    @Deprecated(forRemoval = false)
    public static float skySplittingMegaBaseDamage(long chargedQi) {
        return skySplittingChargedBaseDamage(chargedQi);
    }

    private static final double[] REALM_MAX_HEALTH_BONUS = {
            0.0D, 2.0D, 6.0D, 14.0D, 24.0D, 38.0D, 56.0D, 80.0D, 108.0D, 140.0D, 220.0D
    };
    private static final double[] LOOSE_IMMORTAL_MAX_HEALTH_BONUS = {
            150.0D, 150.0D, 160.0D, 170.0D, 180.0D, 195.0D, 220.0D, 235.0D, 250.0D, 280.0D
    };

    /**
     * Same lookup rules as realmDamageFactor; null and ordinal 0 add no health.
     */
    public static double realmMaxHealthBonus(Realm realm, int looseImmortalTribulations) {
        if (realm == null) {
            return 0.0D;
        } else if (realm == Realm.LOOSE_IMMORTAL) {
            int level = Math.max(0, Math.min(LOOSE_IMMORTAL_MAX_HEALTH_BONUS.length - 1, looseImmortalTribulations));
            return LOOSE_IMMORTAL_MAX_HEALTH_BONUS[level];
        } else {
            int ordinal = Math.max(0, Math.min(REALM_MAX_HEALTH_BONUS.length - 1, realm.ordinal()));
            return REALM_MAX_HEALTH_BONUS[ordinal];
        }
    }

    /**
     * These beast tables have twelve entries, the last two equal, so ordinal 11 does not clamp
     * down to ordinal 10.
     */
    private static final double[] BEAST_REALM_HP_MULT = {
            1.0D, 1.25D, 1.6D, 2.2D, 3.0D, 4.0D, 5.5D, 8.0D, 11.0D, 15.0D, 20.0D, 20.0D
    };
    private static final double[] BEAST_REALM_ATTACK_MULT = {
            1.0D, 1.2D, 1.5D, 2.0D, 2.6D, 3.4D, 4.5D, 6.0D, 8.0D, 10.5D, 14.0D, 14.0D
    };

    /**
     * Returns the multiplier minus one as an additive total: ordinal 3 reads 2.2 and returns 1.2;
     * null returns 0.
     */
    public static double beastRealmHpMultiplyTotal(Realm realm) {
        if (realm == null) {
            return 0.0D;
        }
        int ordinal = Math.max(0, Math.min(BEAST_REALM_HP_MULT.length - 1, realm.ordinal()));
        return BEAST_REALM_HP_MULT[ordinal] - 1.0D;
    }

    public static double beastRealmAttackMultiplyTotal(Realm realm) {
        if (realm == null) {
            return 0.0D;
        }
        int ordinal = Math.max(0, Math.min(BEAST_REALM_ATTACK_MULT.length - 1, realm.ordinal()));
        return BEAST_REALM_ATTACK_MULT[ordinal] - 1.0D;
    }
}
