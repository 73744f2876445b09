package com.teldavo.cultivation.util;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.QingqiuNpcPower;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Central formulas for spell balance: realm damage factors, custom spell capacities and costs,
 * and flat spell damage baselines.
 *
 * <p>This class is deliberately data-free and side-effect-free.</p>
 */
public final class SpellBalanceTable {
    /** Fraction of the realm-scaled tier base allowed as a capped rider bonus. */
    public static final double CAPPED_RIDER_REALM_FRACTION = 0.50D;

    /** Shared denominator for percentage passives. */
    private static final double PERCENT_DENOMINATOR = 100.0D;

    /** Cast cost multiplier applied to a plan's qi cost (see {@link #customSpellCastQiCost(long)}). */
    public static final double SPELL_CAST_QI_MULTIPLIER = 2.5D;
    /** Creation qi cost multiplier applied to a plan's qi cost. */
    public static final long SPELL_CREATION_QI_MULTIPLIER = 10L;
    /** Upper bound on a spell's complexity cost. */
    public static final int SPELL_MAX_COMPLEXITY_COST = 12;

    /**
     * Creation age cost in tenths of a year: {@code (4 + glyphSlots * 2)}. Integer storage keeps
     * 0.4 / 0.6 / 0.8 / 1.0 exact.
     */
    public static final int SPELL_CREATION_AGE_BASE_TENTHS = 4;
    public static final int SPELL_CREATION_AGE_PER_SLOT_TENTHS = 2;

    /** Years of lifespan reserved below the cap when paying creation age. */
    public static final int SPELL_CREATION_LIFESPAN_SAFETY_YEARS = 5;

    /** Tolerance subtracted before rounding the age budget up to whole ticks. */
    private static final double SPELL_CREATION_AGE_BOUNDARY_TOLERANCE_TICKS = 1.0e-6D;

    public static final int CUSTOM_SPELL_CAPACITY_QI_REFINING = 1;
    public static final int CUSTOM_SPELL_CAPACITY_FOUNDATION_BUILDING = 2;
    public static final int CUSTOM_SPELL_CAPACITY_GOLDEN_CORE = 4;
    public static final int CUSTOM_SPELL_CAPACITY_NASCENT_SOUL = 6;
    public static final int CUSTOM_SPELL_CAPACITY_SOUL_FORMATION = 8;
    public static final int CUSTOM_SPELL_CAPACITY_VOID_REFINING = 10;
    public static final int CUSTOM_SPELL_CAPACITY_BODY_INTEGRATION = 12;
    public static final int CUSTOM_SPELL_CAPACITY_MAHAYANA = 14;
    public static final int CUSTOM_SPELL_CAPACITY_TRIBULATION = 16;

    private SpellBalanceTable() {}

    /** Number of custom spells a realm can hold. */
    public static int customSpellCapacity(Realm realm) {
        if (realm == null) return 0;
        // Extended immortals are caught before the switch and all get the top capacity.
        if (realm.isExtendedImmortal()) return CUSTOM_SPELL_CAPACITY_TRIBULATION;
        return switch (realm) {
            case GOLDEN_CORE -> CUSTOM_SPELL_CAPACITY_GOLDEN_CORE;
            case NASCENT_SOUL -> CUSTOM_SPELL_CAPACITY_NASCENT_SOUL;
            case SOUL_FORMATION -> CUSTOM_SPELL_CAPACITY_SOUL_FORMATION;
            case VOID_REFINING -> CUSTOM_SPELL_CAPACITY_VOID_REFINING;
            case BODY_INTEGRATION -> CUSTOM_SPELL_CAPACITY_BODY_INTEGRATION;
            case MAHAYANA -> CUSTOM_SPELL_CAPACITY_MAHAYANA;
            case TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, LOOSE_IMMORTAL ->
                    CUSTOM_SPELL_CAPACITY_TRIBULATION;
            // Every realm not listed, including Qi Refining and Foundation Building, holds 0 here;
            // only the learning limit grants them 1 and 2.
            default -> 0;
        };
    }

    /** Learning limit: Qi Refining one, Foundation Building two, otherwise the realm's capacity. */
    public static int customSpellLearnCapacity(Realm realm) {
        if (realm == null) return 0;
        if (realm.isExtendedImmortal()) return CUSTOM_SPELL_CAPACITY_TRIBULATION;
        return switch (realm) {
            case QI_REFINING -> CUSTOM_SPELL_CAPACITY_QI_REFINING;
            case FOUNDATION_BUILDING -> CUSTOM_SPELL_CAPACITY_FOUNDATION_BUILDING;
            default -> customSpellCapacity(realm);
        };
    }

    /**
     * Cast qi cost: 2.5× the plan cost, rounded up. Saturates instead of overflowing.
     */
    public static long customSpellCastQiCost(long planQiCost) {
        if (planQiCost <= 0L) return 0L;
        long doubled = saturatedMultiply(planQiCost, 2L);
        // Computes ceil(2.5 × plan) in integers as 2x + x/2 + x%2, so there is no floating-point
        // rounding; plan 3 gives 6 + 1 + 1 = 8, which is ceil(7.5). Any overflow saturates at
        // Long.MAX_VALUE.
        return saturatedAdd(doubled, saturatedAdd(planQiCost / 2L, planQiCost % 2L));
    }

    /** Authoring-owed qi for one slotted spell. */
    public static long customSpellCreationQiCost(long planQiCost) {
        // Ten times the plan cost, saturating; 150 gives 1500.
        return planQiCost <= 0L ? 0L : saturatedMultiply(planQiCost, SPELL_CREATION_QI_MULTIPLIER);
    }

    /** Age cost in tenths of a year; a negative slot count yields {@link Integer#MAX_VALUE}. */
    public static int customSpellCreationAgeCostTenths(int glyphSlotCount) {
        if (glyphSlotCount < 0) return Integer.MAX_VALUE;
        // Long arithmetic keeps large slot counts from overflowing before the clamp; 0 slots give
        // 4 tenths and 3 slots give 10.
        long value = (long) SPELL_CREATION_AGE_BASE_TENTHS
                + (long) glyphSlotCount * SPELL_CREATION_AGE_PER_SLOT_TENTHS;
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /** Age cost in ticks; one tenth of a year is 2400 ticks. */
    public static long customSpellCreationAgeCostTicks(int glyphSlotCount) {
        int tenths = customSpellCreationAgeCostTenths(glyphSlotCount);
        // Integer.MAX_VALUE is both the negative-count marker and the clamp for huge counts;
        // mapping it to Long.MAX_VALUE makes the cost unaffordable against any budget.
        if (tenths == Integer.MAX_VALUE) return Long.MAX_VALUE;
        // 2400 ticks is one tenth of a 24000-tick year; 3 slots give 10 tenths, which is 24000
        // ticks, or one year.
        return saturatedMultiply(tenths, 2_400L);
    }

    /** Age cost in years, for display. */
    public static double customSpellCreationAgeCostYears(int glyphSlotCount) {
        // A negative slot count shows as Integer.MAX_VALUE / 10 years.
        return customSpellCreationAgeCostTenths(glyphSlotCount) / 10.0D;
    }

    /**
     * Exclusive age budget in ticks: lifespan cap minus the safety reserve minus current bone age.
     * The cost must stay strictly below this value.
     */
    public static long customSpellCreationAgeBudgetExclusiveTicks(CultivationData data) {
        // Without data or a chosen identity there is no budget.
        if (data == null || !data.hasChosenIdentity()) return 0L;
        double remaining = LifespanHelper.lifespanCap(data)
                - SPELL_CREATION_LIFESPAN_SAFETY_YEARS
                - data.getBoneAge();
        // A non-finite lifespan, including an infinite one, yields a zero budget rather than an
        // unlimited one.
        if (!Double.isFinite(remaining) || remaining <= 0.0D) return 0L;

        // Converts years to ticks at 24000 per year, matching the 2400 ticks per tenth above.
        double budgetTicks = remaining * 24000.0D;
        if (budgetTicks >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;

        // Negligible floating-point residue must not round the budget up by a whole tick.
        return Math.max(0L, (long) Math.ceil(budgetTicks - SPELL_CREATION_AGE_BOUNDARY_TOLERANCE_TICKS));
    }

    public static boolean canAffordCustomSpellCreationAge(CultivationData data, int glyphSlotCount) {
        long costTicks = customSpellCreationAgeCostTicks(glyphSlotCount);
        // Strict comparison: a zero budget (null data, no chosen identity, exhausted lifespan)
        // rejects every cost, including the 9600 ticks for zero slots.
        return costTicks < customSpellCreationAgeBudgetExclusiveTicks(data);
    }

    /**
     * Non-positive inputs give 0 rather than a negative product.
     */
    private static long saturatedMultiply(long value, long multiplier) {
        if (value <= 0L || multiplier <= 0L) return 0L;
        return value > Long.MAX_VALUE / multiplier ? Long.MAX_VALUE : value * multiplier;
    }

    private static long saturatedAdd(long left, long right) {
        // A negative operand saturates to Long.MAX_VALUE instead of subtracting.
        return left < 0L || right < 0L || left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /** Damage factors indexed by realm ordinal. */
    private static final double[] REALM_FACTORS = {
            1.00D, 1.00D, 1.35D, 1.80D, 2.40D, 3.20D,
            4.20D, 5.60D, 7.40D, 9.70D, 15.00D
    };

    /**
     * Loose Immortal damage factors by tribulation count 0-9. Higher counts delegate to
     * {@link #npcImmortalDamageFactor(int)}.
     */
    private static final double[] LOOSE_IMMORTAL_FACTORS = {
            10.50D, 10.50D, 11.40D, 12.30D, 13.20D,
            14.10D, 15.00D, 15.89D, 16.78D, 17.67D
    };

    /**
     * Non-immortal realms index by ordinal and clamp to the last entry, so the table order must
     * follow the enum order; tribulation counts below 0 use index 0.
     */
    public static double realmDamageFactor(Realm realm, int looseImmortalTribulations) {
        if (realm == null) return 1.0D;
        if (realm.isExtendedImmortal()) return immortalFactor(realm.majorRank());
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Only levels above 9 reach npcImmortalDamageFactor, which sends levels of 9 and below
            // back here, so the two methods cannot recurse endlessly.
            if (looseImmortalTribulations > 9) {
                return npcImmortalDamageFactor(looseImmortalTribulations);
            }
            int idx = Math.max(0, Math.min(LOOSE_IMMORTAL_FACTORS.length - 1, looseImmortalTribulations));
            return LOOSE_IMMORTAL_FACTORS[idx];
        }
        int idx = Math.max(0, Math.min(REALM_FACTORS.length - 1, realm.ordinal()));
        return REALM_FACTORS[idx];
    }

    private static double immortalFactor(int rank) {
        // Extended immortal damage factors by major rank 11-20; anything else falls back to 15.
        return switch (rank) {
            case 11 -> 23.0D;
            case 12 -> 34.0D;
            case 13 -> 51.0D;
            case 14 -> 76.0D;
            case 15 -> 114.0D;
            case 16 -> 171.0D;
            case 17 -> 340.0D;
            case 18 -> 700.0D;
            case 19 -> 1400.0D;
            case 20 -> 2800.0D;
            default -> 15.0D;
        };
    }

    public static int immortalBaseQi(Realm realm) {
        double factor = realmDamageFactor(realm, 0);
        // Scales 3090 by factor/23; rank 11 (factor 23) gives 3090, rank 12 (factor 34) gives
        // round(4567.8) = 4568, and a null realm gives 134.
        return (int) Math.round(3090.0D * factor / 23.0D);
    }

    /** Interpolation anchors for NPC immortal levels above 9, with their damage factors. */
    private static final int[] LEVELS = {9, 15, 24, 33, 42, 51, 60, 69, 78, 81};
    private static final double[] FACTORS = {17.67D, 23.0D, 34.0D, 51.0D, 76.0D, 114.0D, 171.0D,
            340.0D, 500.0D, 553.3333333333333D};
    /**
     * Floors the summed bonus at −0.9, which keeps a bucket at or above 0.10×.
     */
    private static final double BUCKET_FLOOR = -0.9D;

    public static double npcImmortalDamageFactor(int level) {
        // Levels are clamped to 1 through 81, and 9 or below read the Loose Immortal table.
        int lvl = Math.max(1, Math.min(81, level));
        if (lvl <= 9) {
            return realmDamageFactor(Realm.LOOSE_IMMORTAL, lvl);
        }
        return interpolate(lvl, FACTORS);
    }

    private static double interpolate(int level, double[] values) {
        for (int i = 1; i < LEVELS.length; i++) {
            if (level <= LEVELS[i]) {
                // Linear interpolation between neighbouring anchors; level 12 gives t = 3/6 and
                // 17.67 + (23.0 − 17.67) × 0.5 = 20.335.
                double t = (double) (level - LEVELS[i - 1]) / (double) (LEVELS[i] - LEVELS[i - 1]);
                return values[i - 1] + (values[i] - values[i - 1]) * t;
            }
        }
        // Reached only for levels above the last anchor, which the clamp to 81 rules out.
        return values[values.length - 1];
    }

    /** Realm factor for any damage owner source. Non-cultivators intentionally use 1.0. */
    public static double realmDamageFactor(LivingEntity owner) {
        // Maid state is checked first, so it takes precedence over every later type check.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            return realmDamageFactor(maid.data().getRealm(), maid.data().getLooseImmortalTribulations());
        }
        if (owner instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null ? 1.0D : realmDamageFactor(data.getRealm(), data.getLooseImmortalTribulations());
        }
        // Wandering cultivators use their own NPC power here instead of their realm, and other
        // CultivatorLike owners fall through to 1.0, unlike in the melee factor.
        if (owner instanceof WanderingCultivatorEntity npc) return QingqiuNpcPower.damageFactor(npc);
        return 1.0D;
    }

    /**
     * Absolute cap for a rider bonus: the tier base scaled by the owner's realm factor and by
     * {@link #CAPPED_RIDER_REALM_FRACTION}.
     */
    public static float realmCappedRiderLimit(LivingEntity owner, double tierBase) {
        // A non-finite or non-positive tier base gives a zero cap, which makes every capped bonus
        // zero.
        if (!Double.isFinite(tierBase) || tierBase <= 0.0D) return 0.0F;
        double cap = tierBase * realmDamageFactor(owner) * CAPPED_RIDER_REALM_FRACTION;
        // Clamps into the float range, never below zero.
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, cap));
    }

    /**
     * Apply a percentage passive to a calculated final-damage value, then clamp it to
     * {@link #realmCappedRiderLimit(LivingEntity, double)}.
     */
    public static float realmCappedFinalDamageBonus(LivingEntity owner, float finalDamage,
                                                    double percent, double tierBase) {
        if (!Float.isFinite(finalDamage) || finalDamage <= 0.0F || !Double.isFinite(percent) || percent <= 0.0D) {
            return 0.0F;
        }
        double proportional = (double) finalDamage * percent / PERCENT_DENOMINATOR;
        // The bonus is the smaller of the percentage and the cap; 40 damage at 25% gives 10, and a
        // tier base of 8 with factor 2.4 caps it at 9.6.
        return (float) Math.min(proportional, realmCappedRiderLimit(owner, tierBase));
    }

    /** Flat damage scaled linearly by the owner's realm factor. */
    public static float realmScaledFlatDamage(LivingEntity owner, float base) {
        // The base is not checked, so a negative base stays negative after scaling.
        return (float) ((double) base * realmDamageFactor(owner));
    }

    /**
     * Melee multiplier: square root of {@link #realmDamageFactor(Realm, int)}. Extended immortals
     * use the Loose Immortal value at 9 tribulations, and Loose Immortal tribulations cap at 9.
     */
    public static double meleeRealmFactor(Realm realm, int looseImmortalTribulations) {
        if (realm != null && realm.isExtendedImmortal()) {
            // Extended immortals take the melee value of Loose Immortal at 9 tribulations,
            // sqrt(17.67) ≈ 4.20, whatever their rank.
            return Math.sqrt(realmDamageFactor(Realm.LOOSE_IMMORTAL, 9));
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Capping at 9 keeps melee off the steeper NPC curve used above 9 tribulations.
            looseImmortalTribulations = Math.min(9, looseImmortalTribulations);
        }
        // The square root flattens growth; a factor of 2.40 gives about 1.55.
        return Math.sqrt(realmDamageFactor(realm, looseImmortalTribulations));
    }

    public static double meleeRealmFactor(LivingEntity owner) {
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            return meleeRealmFactor(maid.data().getRealm(), maid.data().getLooseImmortalTribulations());
        }
        if (owner instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null ? 1.0D : meleeRealmFactor(data.getRealm(), data.getLooseImmortalTribulations());
        }
        if (owner instanceof WanderingCultivatorEntity npc) {
            return meleeRealmFactor(npc.getRealm(), npc.getLooseImmortalTribulations());
        }
        if (owner instanceof CultivatorLike like) {
            return meleeRealmFactor(like.getRealm(), like.getLooseImmortalTribulations());
        }
        return 1.0D;
    }

    /** Additive bucket of multipliers with a post-sum floor at 0.10x. */
    public static double bucket(double... multipliers) {
        double sum = 0.0D;
        for (double m : multipliers) {
            // Each finite multiplier adds (m − 1), and negatives count as 0, so bucket(1.5, 1.2,
            // 0.5) = 1.2 and bucket(2, 2) = 3, not 4. Non-finite values are skipped, and an empty
            // call returns 1.0.
            if (Double.isFinite(m)) sum += Math.max(0.0D, m) - 1.0D;
        }
        return 1.0D + Math.max(BUCKET_FLOOR, sum);
    }

    public static final int POWER_BONUS_PERCENT_CAP = 2_000;
    public static final long SKY_SPLITTING_MEGA_MIN_CHARGE = 1_000L;
    public static final float SKY_SPLITTING_BASE_DAMAGE = 45.0F;
    public static final double SKY_SPLITTING_DAMAGE_PER_CHARGED_QI = 0.025D;
    public static final float SKY_SPLITTING_FULL_CHARGE_DAMAGE = 70.0F;
    public static final float METEOR_MEGA_DIRECT_DAMAGE = 80.0F;
    public static final float METEOR_MEGA_SHOCKWAVE_DAMAGE = 16.0F;
    public static final float METEOR_SINGLE_DAMAGE = 8.0F;
    public static final float METEOR_RAIN_DAMAGE = 4.0F;
    public static final float METEOR_MEGA_EXPLOSION_POWER_CAP = 8.0F;
    public static final float METEOR_SHOCKWAVE_ENTITY_DAMAGE = 10.0F;
    public static final float FIVE_PEAKS_FUSION_DAMAGE = 60.0F;
    public static final double GREAT_FIREBALL_DAMAGE_PER_CHARGED_QI = 0.10D;
    public static final int GREAT_FIREBALL_DAMAGE_CHARGE_CAP = 100;
    public static final float LIGHTNING_BOLT_BASE_DAMAGE = 8.0F;
    public static final float CORE_SELF_DESTRUCT_FLAT = 100.0F;
    public static final float CORE_SELF_DESTRUCT_PER_REALM_POWER_SQ = 50.0F;
    public static final double HEAVEN_PIERCING_CONE_BASE_DAMAGE_CAP = 90.0D;
    public static final float SWORD_AURA_BASE_DAMAGE = 12.0F;
    public static final float SWORD_AURA_METAL_DAMAGE = 24.0F;
    public static final float SWORD_AURA_BLOCK_AOE_DAMAGE = 6.0F;

    public static float skySplittingChargedBaseDamage(long chargedQi) {
        double charged = Math.max(0L, chargedQi);
        // Negative charge counts as zero; 1000 charged qi gives 45 + 25 = 70, the full-charge
        // damage.
        double damage = SKY_SPLITTING_BASE_DAMAGE + charged * SKY_SPLITTING_DAMAGE_PER_CHARGED_QI;
        // Very large charges saturate at Float.MAX_VALUE instead of overflowing to infinity.
        return damage >= (double) Float.MAX_VALUE ? Float.MAX_VALUE : (float) damage;
    }

    /** @deprecated use {@link #skySplittingChargedBaseDamage(long)}. */
    @Deprecated(forRemoval = false)
    public static float skySplittingMegaBaseDamage(long chargedQi) {
        return skySplittingChargedBaseDamage(chargedQi);
    }

    /** Max health bonus indexed by realm ordinal. */
    private static final double[] REALM_MAX_HEALTH_BONUS = {
            0.0D, 2.0D, 6.0D, 14.0D, 24.0D, 38.0D,
            56.0D, 80.0D, 108.0D, 140.0D, 220.0D
    };
    private static final double[] LOOSE_IMMORTAL_MAX_HEALTH_BONUS = {
            150.0D, 150.0D, 160.0D, 170.0D, 180.0D,
            195.0D, 220.0D, 232.0D, 244.0D, 256.0D
    };

    public static double realmMaxHealthBonus(Realm realm, int looseImmortalTribulations) {
        if (realm == null) return 0.0D;
        // Extended immortal health scales 337 by factor/23, so rank 11 gets exactly 337.
        if (realm.isExtendedImmortal()) return 337.0D * realmDamageFactor(realm, 0) / 23.0D;
        if (realm == Realm.LOOSE_IMMORTAL) {
            if (looseImmortalTribulations > 9) {
                // Above 9 tribulations, health follows the NPC curve, with the level capped at 81.
                return NpcImmortalScaling.healthBonus(Math.min(
                        81, looseImmortalTribulations));
            }
            int index = Math.max(0, Math.min(LOOSE_IMMORTAL_MAX_HEALTH_BONUS.length - 1,
                    looseImmortalTribulations));
            return LOOSE_IMMORTAL_MAX_HEALTH_BONUS[index];
        }
        int index = Math.max(0, Math.min(REALM_MAX_HEALTH_BONUS.length - 1, realm.ordinal()));
        return REALM_MAX_HEALTH_BONUS[index];
    }
}
