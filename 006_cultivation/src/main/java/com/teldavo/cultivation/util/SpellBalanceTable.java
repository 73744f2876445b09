package com.teldavo.cultivation.util;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.AttributeGrowth;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalCurve;
import com.teldavo.cultivation.cultivation.QiLayerCombatEquivalence;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.QingqiuNpcPower;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Balance amplitudes for expendable, direct spells.  Realm values steepen over
 * the immortal ladder, but {@link AttributeGrowth} makes their effect sub-linear.
 */
public final class SpellBalanceTable {
    /** Fraction of the owner's direct-spell realm curve that a capped rider may reach. */
    public static final double CAPPED_RIDER_REALM_FRACTION = 0.5;

    private static final double PERCENT_DENOMINATOR = 100.0;

    /** Qi cost multiplier for casting a custom spell. */
    public static final double SPELL_CAST_QI_MULTIPLIER = 2.5;
    /** Qi cost multiplier for creating a custom spell. */
    public static final long SPELL_CREATION_QI_MULTIPLIER = 10L;
    public static final int SPELL_MAX_COMPLEXITY_COST = 12;
    /** A newly devised spell costs 0.4 age-years plus 0.2 per glyph slot. */
    public static final int SPELL_CREATION_AGE_BASE_TENTHS = 4;
    public static final int SPELL_CREATION_AGE_PER_SLOT_TENTHS = 2;
    /** A player must remain five years clear of the realm lifespan cap after authorship. */
    public static final int SPELL_CREATION_LIFESPAN_SAFETY_YEARS = 5;
    private static final double SPELL_CREATION_AGE_BOUNDARY_TOLERANCE_TICKS = 1e-06;

    /** Custom spell slots per realm. */
    public static final int CUSTOM_SPELL_CAPACITY_QI_REFINING = 1;
    public static final int CUSTOM_SPELL_CAPACITY_FOUNDATION_BUILDING = 2;
    public static final int CUSTOM_SPELL_CAPACITY_GOLDEN_CORE = 4;
    public static final int CUSTOM_SPELL_CAPACITY_NASCENT_SOUL = 6;
    public static final int CUSTOM_SPELL_CAPACITY_SOUL_FORMATION = 8;
    public static final int CUSTOM_SPELL_CAPACITY_VOID_REFINING = 10;
    public static final int CUSTOM_SPELL_CAPACITY_BODY_INTEGRATION = 12;
    public static final int CUSTOM_SPELL_CAPACITY_MAHAYANA = 14;
    public static final int CUSTOM_SPELL_CAPACITY_TRIBULATION = 16;

    /** Equals one at a single layer and approaches 32 as layers grow. */
    public static float bleedingPulseBase(int layers) {
        double excess = Math.max(0, layers - 1);
        // Layers of one or fewer give 1. For example, 32 layers give excess 31 and 1 + 31 * 31 /
        // 62 = 16.5.
        return (float) (1.0 + 31.0 * excess / (31.0 + excess));
    }

    /** Number of custom spell slots available at the given realm. */
    public static int customSpellCapacity(Realm realm) {
        // A null realm has no slots.
        if (realm == null) return 0;
        // Extended immortals are handled before the switch, so they never reach the default
        // branch.
        if (realm.isExtendedImmortal()) return CUSTOM_SPELL_CAPACITY_TRIBULATION;
        return switch (realm) {
            case GOLDEN_CORE -> CUSTOM_SPELL_CAPACITY_GOLDEN_CORE;
            case NASCENT_SOUL -> CUSTOM_SPELL_CAPACITY_NASCENT_SOUL;
            case SOUL_FORMATION -> CUSTOM_SPELL_CAPACITY_SOUL_FORMATION;
            case VOID_REFINING -> CUSTOM_SPELL_CAPACITY_VOID_REFINING;
            case BODY_INTEGRATION -> CUSTOM_SPELL_CAPACITY_BODY_INTEGRATION;
            case MAHAYANA -> CUSTOM_SPELL_CAPACITY_MAHAYANA;
            case TRIBULATION_TRANSCENDENCE, TRUE_IMMORTAL, LOOSE_IMMORTAL -> CUSTOM_SPELL_CAPACITY_TRIBULATION;
            // Qi Refining, Foundation Building and any realm not listed get no creation slots
            // here.
            default -> 0;
        };
    }

    /** Learn capacity; unlike {@link #customSpellCapacity}, Qi Refining and Foundation Building get slots too. */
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
     * Cast cost of a custom spell: two and a half times the plan cost, rounded up,
     * saturating on overflow.
     */
    public static long customSpellCastQiCost(long planQiCost) {
        if (planQiCost <= 0L) return 0L;
        // This computes ceil(2.5 * x) in integers as 2x + x/2 + x%2. For example, 7 gives 14 + 3 +
        // 1 = 18 from 17.5 rounded up. Non-positive plans cost nothing.
        return saturatedAdd(saturatedMultiply(planQiCost, 2L),
                saturatedAdd(planQiCost / 2L, planQiCost % 2L));
    }

    /** Applies the payer's immortal body discount; never raises the cost. */
    public static long customSpellCastQiCost(@Nullable LivingEntity payer, long planQiCost) {
        long base = customSpellCastQiCost(planQiCost);
        // Zero stays zero, and the saturated value is kept so the overflow marker is not scaled
        // down.
        if (base <= 0L || base == Long.MAX_VALUE) return base;
        double ownerMultiplier = ImmortalBody.of(payer).spellCostMultiplier();
        // Multipliers of 1 or more are ignored, so the discount never raises the cost.
        if (ownerMultiplier >= 1.0) return base;
        // A positive cost never rounds down to free. For example, 18 with a 0.5 multiplier gives
        // 9.
        return Math.max(1L, (long) Math.ceil(base * ownerMultiplier));
    }

    /** Qi cost of creating a custom spell, saturating on overflow. */
    public static long customSpellCreationQiCost(long planQiCost) {
        // For example, a plan cost of 7 gives 70.
        return planQiCost <= 0L ? 0L : saturatedMultiply(planQiCost, SPELL_CREATION_QI_MULTIPLIER);
    }

    /** Age cost of creating a custom spell, in tenths of a year. */
    public static int customSpellCreationAgeCostTenths(int glyphSlotCount) {
        // Negative slot counts return Integer.MAX_VALUE. That becomes Long.MAX_VALUE in ticks,
        // which can never be below the budget.
        if (glyphSlotCount < 0) return Integer.MAX_VALUE;
        // The sum is done in long so large slot counts cannot overflow. For example, 3 slots give
        // 4 + 6 = 10 tenths, one year.
        long tenths = SPELL_CREATION_AGE_BASE_TENTHS
                + (long) glyphSlotCount * SPELL_CREATION_AGE_PER_SLOT_TENTHS;
        return tenths >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) tenths;
    }

    public static long customSpellCreationAgeCostTicks(int glyphSlotCount) {
        int tenths = customSpellCreationAgeCostTenths(glyphSlotCount);
        // One tenth of a year is 2400 ticks, matching the 24000 ticks per year of the budget. For
        // example, 3 slots give 24000.
        return tenths == Integer.MAX_VALUE ? Long.MAX_VALUE : saturatedMultiply(tenths, 2400L);
    }

    public static double customSpellCreationAgeCostYears(int glyphSlotCount) {
        return customSpellCreationAgeCostTenths(glyphSlotCount) / 10.0;
    }

    /** Exclusive upper bound, in ticks, for the age a spell creation may cost. */
    public static long customSpellCreationAgeBudgetExclusiveTicks(@Nullable CultivationData cultivation) {
        // With no chosen identity the budget is 0, so every creation is unaffordable, because the
        // cheapest one is 9600 ticks.
        if (cultivation == null || !cultivation.hasChosenIdentity()) return 0L;
        // For example, a cap of 100 and a bone age of 50 leave 45 years, which is 1,080,000 ticks.
        double remainingYears = LifespanHelper.lifespanCap(cultivation)
                - SPELL_CREATION_LIFESPAN_SAFETY_YEARS
                - cultivation.getBoneAge();
        // A NaN, infinite or exhausted remainder allows nothing.
        if (!Double.isFinite(remainingYears) || remainingYears <= 0.0) return 0L;

        double exclusiveTicks = remainingYears * 24000.0;
        // Checked before the cast so a huge budget saturates instead of being truncated.
        if (exclusiveTicks >= Long.MAX_VALUE) return Long.MAX_VALUE;
        // A tick count that lands on the boundary up to rounding noise is not rounded up past it.
        return Math.max(0L, (long) Math.ceil(exclusiveTicks - SPELL_CREATION_AGE_BOUNDARY_TOLERANCE_TICKS));
    }

    public static boolean canAffordCustomSpellCreationAge(
            @Nullable CultivationData cultivation, int glyphSlotCount) {
        long costTicks = customSpellCreationAgeCostTicks(glyphSlotCount);
        // The comparison is strict because the budget is exclusive, so a cost exactly equal to it
        // is refused.
        return costTicks < customSpellCreationAgeBudgetExclusiveTicks(cultivation);
    }

    /** Saturating multiply for non-negative costs; overflow is represented by {@link Long#MAX_VALUE}. */
    private static long saturatedMultiply(long value, long multiplier) {
        // Zero or negative operands give 0 rather than a negative cost.
        if (value <= 0L || multiplier <= 0L) return 0L;
        return value > Long.MAX_VALUE / multiplier ? Long.MAX_VALUE : value * multiplier;
    }

    private static long saturatedAdd(long a, long b) {
        // Negative operands are reported as Long.MAX_VALUE, the same as overflow.
        if (a < 0L || b < 0L || a > Long.MAX_VALUE - b) return Long.MAX_VALUE;
        return a + b;
    }

    /**
     * Indexed by realm ordinal. Ordinals beyond the end use the last entry, 15.0, which is also
     * the fallback of immortalFactor.
     */
    private static final double[] REALM_FACTORS = {
            1.0, 1.0,
            1.35, 1.8, 2.4, 3.2, 4.2, 5.6, 7.4, 9.7, 15.0
    };

    /**
     * A bucket never drops below 0.1, however many discounts are summed.
     */
    private static final double BUCKET_FLOOR = -0.90;

    public static final int POWER_BONUS_PERCENT_CAP = 2000;
    /** Charge above which extra Qi is smoothed. */
    public static final long SKY_SPLITTING_MEGA_MIN_CHARGE = 1000L;
    /** Damage of an uncharged release. */
    public static final float SKY_SPLITTING_BASE_DAMAGE = 16.0f;
    public static final double SKY_SPLITTING_DAMAGE_PER_CHARGED_QI = 0.006;
    /** Damage at a charge of {@link #SKY_SPLITTING_MEGA_MIN_CHARGE}. */
    public static final float SKY_SPLITTING_FULL_CHARGE_DAMAGE = 22.0f;
    public static final float METEOR_MEGA_DIRECT_DAMAGE = 28.0f;
    public static final float METEOR_MEGA_SHOCKWAVE_DAMAGE = 16.0f;
    public static final float METEOR_SINGLE_DAMAGE = 8.0f;
    public static final float METEOR_RAIN_DAMAGE = 4.0f;
    public static final float METEOR_MEGA_EXPLOSION_POWER_CAP = 8.0f;
    public static final float METEOR_SHOCKWAVE_ENTITY_DAMAGE = 10.0f;
    public static final float FIVE_PEAKS_FUSION_DAMAGE = 46.0f;
    public static final double GREAT_FIREBALL_DAMAGE_PER_CHARGED_QI = 0.06;
    public static final int GREAT_FIREBALL_DAMAGE_CHARGE_CAP = 100;
    public static final float LIGHTNING_BOLT_BASE_DAMAGE = 8.0f;
    public static final float CORE_SELF_DESTRUCT_FLAT = 14.0f;
    public static final float CORE_SELF_DESTRUCT_PER_REALM_POWER_SQ = 0.45f;
    public static final double HEAVEN_PIERCING_CONE_BASE_DAMAGE_CAP = 40;
    public static final float SWORD_AURA_BASE_DAMAGE = 12.0f;
    public static final float SWORD_AURA_METAL_DAMAGE = 24.0f;
    public static final float SWORD_AURA_BLOCK_AOE_DAMAGE = 6.0f;

    /** Absolute progression factor of a realm. */
    public static double progressionFactor(Realm realm, int looseImmortalTribulations) {
        if (realm == null) return 1.0;
        // Extended immortals use their major rank. Ranks outside 11 to 21 fall back to 15.0.
        if (realm.isExtendedImmortal()) return immortalFactor(realm.majorRank());
        if (realm == Realm.LOOSE_IMMORTAL) {
            return LooseImmortalCurve.r(looseImmortalTribulations);
        }
        // Clamps the ordinal so new or out-of-range realms cannot index past the table.
        int index = Math.max(0, Math.min(REALM_FACTORS.length - 1, realm.ordinal()));
        return REALM_FACTORS[index];
    }

    /** Direct-spell realm factor: square root of the progression factor. */
    public static double realmDamageFactor(Realm realm, int looseImmortalTribulations) {
        // For example, a factor of 9.7 gives about 3.11 and 23 gives about 4.80.
        return Math.sqrt(progressionFactor(realm, looseImmortalTribulations));
    }

    public static double realmDamageFactor(Realm realm, long qiLayer, int looseImmortalTribulations) {
        // When the Qi layer equivalence applies, its factor replaces the realm curve entirely.
        return QiLayerCombatEquivalence.applies(realm, qiLayer)
                ? QiLayerCombatEquivalence.spellFactor(qiLayer)
                : realmDamageFactor(realm, looseImmortalTribulations);
    }

    /** Progression factor of the extended immortal ranks. */
    private static double immortalFactor(int majorRank) {
        return switch (majorRank) {
            case 11 -> 23.0;
            case 12 -> 34.0;
            case 13 -> 51.0;
            case 14 -> 76.0;
            case 15 -> 114.0;
            case 16 -> 171.0;
            case 17 -> 340.0;
            case 18 -> 700.0;
            case 19 -> 1400.0;
            case 20 -> 2800.0;
            case 21 -> 5600.0;
            default -> 15.0;
        };
    }

    /** Base Qi of an immortal realm, scaled so that a progression factor of 23 gives 3090. */
    public static int immortalBaseQi(Realm realm) {
        // For example, a factor of 15 gives round(2015.2) = 2015.
        return (int) Math.round(3090.0 * progressionFactor(realm, 0) / 23.0);
    }

    /** Reuses the loose-immortal progression curve for non-player damage sites. */
    public static double npcImmortalDamageFactor(int realm) {
        // The int argument is passed as the loose-immortal tribulation count, not as a Realm.
        return realmDamageFactor(Realm.LOOSE_IMMORTAL, realm);
    }

    /** Realm damage factor of a maid, player, wandering cultivator or beast owner. */
    public static double realmDamageFactor(@Nullable LivingEntity owner) {
        // The maid lookup runs first, so an entity found there uses its maid data even if it also
        // matches a later type.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            return realmDamageFactor(maid.data().getRealm(), maid.data().getQiLayer(),
                    maid.data().getLooseImmortalTribulations());
        }
        if (owner instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // A player without cultivation data is unscaled.
            return data == null ? 1.0
                    : realmDamageFactor(data.getRealm(), data.getQiLayer(),
                    data.getLooseImmortalTribulations());
        }
        if (owner instanceof WanderingCultivatorEntity npc) {
            // Wandering cultivators take their spell factor from QingqiuNpcPower, not from their
            // realm.
            return QingqiuNpcPower.damageFactor(npc);
        }
        if (owner instanceof BeastCombatant beast) {
            return realmDamageFactor(beast.getRealm(), beast.combatQiLayer(),
                    beast.getLooseImmortalTribulations());
        }
        // Any other entity is unscaled.
        return 1.0;
    }

    /**
     * Converts a rider tier into a per-owner cap: the tier base scaled by half of
     * the owner's direct-spell realm factor.
     */
    public static float realmCappedRiderLimit(@Nullable LivingEntity owner, double tierBase) {
        if (!Double.isFinite(tierBase) || tierBase <= 0.0) return 0.0f;
        // For example, a tier base of 10 and a realm factor of 4 give a cap of 20.
        double limit = tierBase * realmDamageFactor(owner) * CAPPED_RIDER_REALM_FRACTION;
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0, limit));
    }

    /**
     * A proportional final-damage rider cannot exceed its owner's capped flat limit.
     * Non-finite or non-positive inputs give no bonus.
     */
    public static float realmCappedFinalDamageBonus(@Nullable LivingEntity owner, float originalDamage,
                                                     double rawPercent, double tierBase) {
        if (!Float.isFinite(originalDamage) || originalDamage <= 0.0f
                || !Double.isFinite(rawPercent) || rawPercent <= 0.0) {
            return 0.0f;
        }
        // For example, 20 damage at 50% requests 10. A cap of 6 returns 6.
        double requested = originalDamage * rawPercent / PERCENT_DENOMINATOR;
        return (float) Math.min(requested, realmCappedRiderLimit(owner, tierBase));
    }

    public static float realmScaledFlatDamage(@Nullable LivingEntity owner, float calibratedQiRefinDamage) {
        // There is no clamp, so a non-finite or negative calibration passes straight through.
        return (float) (calibratedQiRefinDamage * realmDamageFactor(owner));
    }

    /** Square-root curve for physical hits. */
    public static double meleeRealmFactor(Realm realm, int looseImmortalTribulations) {
        // This takes the square root of the square-rooted factor, a fourth root of progression.
        // For example, 9.7 gives about 1.76.
        return Math.sqrt(realmDamageFactor(realm, looseImmortalTribulations));
    }

    public static double meleeRealmFactor(Realm realm, long qiLayer, int looseImmortalTribulations) {
        return QiLayerCombatEquivalence.applies(realm, qiLayer)
                ? QiLayerCombatEquivalence.meleeFactor(qiLayer)
                : meleeRealmFactor(realm, looseImmortalTribulations);
    }

    /** Melee multiplier for a maid, player, wandering cultivator or other cultivator-like attacker. */
    public static double meleeRealmFactor(@Nullable LivingEntity attacker) {
        MaidCultivationState maid = MaidCultivationAccess.find(attacker);
        if (maid != null) {
            return meleeRealmFactor(maid.data().getRealm(), maid.data().getQiLayer(),
                    maid.data().getLooseImmortalTribulations());
        }
        if (attacker instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null ? 1.0
                    : meleeRealmFactor(data.getRealm(), data.getQiLayer(),
                            data.getLooseImmortalTribulations());
        }
        // Wanderers are matched before CultivatorLike and use qiLayer() instead of
        // combatQiLayer().
        if (attacker instanceof WanderingCultivatorEntity npc) {
            return meleeRealmFactor(
                    npc.getRealm(), npc.qiLayer(), npc.getLooseImmortalTribulations());
        }
        if (attacker instanceof CultivatorLike like) {
            return meleeRealmFactor(
                    like.getRealm(), like.combatQiLayer(), like.getLooseImmortalTribulations());
        }
        return 1.0;
    }

    /**
     * Sums finite non-negative multipliers as fractional increments. Discounts remain
     * individually meaningful until their cumulative contribution reaches -90%.
     */
    public static double bucket(double... multipliers) {
        double fractionalDelta = 0.0;
        for (double multiplier : multipliers) {
            if (Double.isFinite(multiplier)) {
                // Each multiplier adds its excess over one, and negative multipliers count as 0,
                // giving -1. For example, 1.5 and 0.8 give 1.3, and three 0.5 multipliers give
                // -1.5, floored to 0.1. Non-finite values are skipped, and no values give 1.0.
                fractionalDelta += Math.max(0.0, multiplier) - 1.0;
            }
        }
        return 1.0 + Math.max(BUCKET_FLOOR, fractionalDelta);
    }

    /**
     * Combines sequential amplifier buckets. Boosts are additive with one another,
     * while discounts compose multiplicatively.
     */
    public static double combineBuckets(double... buckets) {
        double boostDelta = 0.0;
        double discountFactor = 1.0;
        for (double bucket : buckets) {
            if (!Double.isFinite(bucket)) continue;
            // For example, 1.5, 1.2, 0.5 and 0.8 give (1 + 0.7) * 0.4 = 0.68. A negative bucket
            // zeroes the result.
            if (bucket >= 1.0) {
                boostDelta += bucket - 1.0;
            } else {
                discountFactor *= Math.max(0.0, bucket);
            }
        }
        return (1.0 + boostDelta) * discountFactor;
    }

    /** Charge up to the threshold counts fully; excess charge is smoothed. */
    public static float skySplittingChargedBaseDamage(long chargeQi) {
        // A negative charge counts as 0, giving 16. A charge of 1000 gives 16 + 6 = 22, matching
        // SKY_SPLITTING_FULL_CHARGE_DAMAGE.
        double charge = Math.max(0L, chargeQi);
        double effective = charge <= SKY_SPLITTING_MEGA_MIN_CHARGE
                ? charge
                : SKY_SPLITTING_MEGA_MIN_CHARGE + AttributeGrowth.contribution(
                        charge - SKY_SPLITTING_MEGA_MIN_CHARGE, SKY_SPLITTING_MEGA_MIN_CHARGE);
        double base = SKY_SPLITTING_BASE_DAMAGE + effective * SKY_SPLITTING_DAMAGE_PER_CHARGED_QI;
        // Saturates instead of letting the float cast produce infinity.
        return base >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) base;
    }

    /** Smooths the paid potency through the shared growth curve. */
    public static float lifeBalancePaidBase(float paidPotency) {
        return (float) AttributeGrowth.contribution(Math.max(0.0, paidPotency), 4.0);
    }

    /** One up to the charge threshold, growing smoothly with excess charge. */
    public static float buddhaFireLotusChargeMultiplier(long chargeQi) {
        // For example, 3000 Qi gives an excess of 2. Any charge up to 1000 gives 0.
        double excess = Math.max(0.0, chargeQi / (double) SKY_SPLITTING_MEGA_MIN_CHARGE - 1.0);
        return (float) (1.0 + AttributeGrowth.contribution(excess, 0.5));
    }

    /** Radius from the charge multiplier, clamped to 30..72 blocks. */
    public static float buddhaFireLotusRadius(long chargeQi) {
        // A multiplier of 1 gives 24 + 11 = 35 blocks.
        double grown = 24.0 + Math.sqrt(buddhaFireLotusChargeMultiplier(chargeQi)) * 11.0;
        return (float) Math.max(30.0, Math.min(72.0, grown));
    }

    /** Alias of {@link #skySplittingChargedBaseDamage}. */
    @Deprecated(forRemoval = false)
    public static float skySplittingMegaBaseDamage(long chargeQi) {
        return skySplittingChargedBaseDamage(chargeQi);
    }

    /** Max-health attribute bonus per realm. */
    private static final double[] REALM_MAX_HEALTH_BONUS = {
            0,
            2, 6, 14, 24, 38, 56, 80, 108, 140,
            220
    };

    /**
     * Monotone health-pool progression by realm; extended immortals scale with
     * {@link #progressionFactor}.
     */
    public static double realmMaxHealthBonus(Realm realm, int looseImmortalTribulations) {
        if (realm == null) return 0;
        if (realm.isExtendedImmortal()) {
            // Scaled so that a progression factor of 23 gives 337.
            return 337.0 * progressionFactor(realm, 0) / 23.0;
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Grows with each tribulation instead of staying constant until the next rung.
            return LooseImmortalCurve.healthBonus(looseImmortalTribulations);
        }
        // Clamps the ordinal so ordinals beyond the table use the last value, 220.
        int idx = Math.max(0, Math.min(REALM_MAX_HEALTH_BONUS.length - 1, realm.ordinal()));
        return REALM_MAX_HEALTH_BONUS[idx];
    }
}
