/*
 * Holds the breakthrough rules as stateless static functions: qi capacity per stage, absorption
 * multipliers, which foundation and golden core dao a set of materials qualifies for, the items
 * each dao lists, tribulation profiles, the stage reached after success or failure, and
 * lifespan-based route estimates. Null realms, sub-stages and daos are read as MORTAL, EARLY and
 * NONE before any decision. The best-eligible searches call the per-dao checks from the highest
 * dao down. The golden core checks first pass through the foundation gate in
 * isFoundationAllowedForGoldenCore.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.world.item.Item;

/**
 * Pure breakthrough rules.
 */
public final class CultivationProgressionRules {

    /**
     * Fallback absorb multiplier for a mortal with an equipped technique, used in
     * baseAbsorbMultiplier only when the realm's own base is not positive.
     */
    public static final double MORTAL_EQUIPPED_TECHNIQUE_BASE_MULT = 1.0D;

    /** Minimum ratio of remaining lifespan to the estimated higher-route days. */
    public static final double NPC_HIGHER_DAO_LIFESPAN_RESERVE_THRESHOLD = 1.0D;

    public static final int NPC_TRIBULATION_FAILURE_WEAKNESS_DAYS = 3;

    public static final double NPC_TRIBULATION_DEATH_CHANCE = 0.02D;

    /**
     * The estimators return the HEAVEN figure of a pair when the current best is EARTH, and the
     * EARTH figure for any lower best.
     */
    private static final int FOUNDATION_HEAVEN_ESTIMATE_DAYS = 30;
    private static final int FOUNDATION_EARTH_ESTIMATE_DAYS = 12;
    private static final int GOLDEN_CORE_HEAVEN_ESTIMATE_DAYS = 60;
    private static final int GOLDEN_CORE_EARTH_ESTIMATE_DAYS = 24;

    private CultivationProgressionRules() {}

    public static long maxCultivation(Realm realm, SubStage subStage, Physique physique) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // Math.max keeps the capacity at least 1 even if the realm table reports 0 or less.
        long base = Math.max(1L, safeRealm.maxQi(safeSubStage));
        double multiplier = PhysiqueBonusHelper.cultivationRequirementMultiplier(physique);
        // An exact multiplier of 1.0 returns the base untouched; otherwise the product is rounded,
        // e.g. base 100 at 1.5 gives 150, while 0.001 rounds to 0 and is raised to 1.
        return multiplier == 1.0D ? base : Math.max(1L, Math.round(base * multiplier));
    }

    public static double baseAbsorbMultiplier(
            Realm realm,
            boolean hasEquippedTechnique,
            boolean canCultivate) {
        // No technique or no ability to cultivate means no absorption, whatever the realm.
        if (!hasEquippedTechnique || !canCultivate) {
            return 0.0D;
        }
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        int realmBase = safeRealm.baseAbsorbMult();
        // A positive realm base wins; the mortal fallback applies only when it is 0 or below, and
        // other realms without a base absorb nothing.
        if (realmBase > 0) {
            return realmBase;
        }
        return safeRealm == Realm.MORTAL ? MORTAL_EQUIPPED_TECHNIQUE_BASE_MULT : 0.0D;
    }

    public static FoundationDao bestEligibleFoundationDao(
            FoundationMaterialState state,
            int boneAgeYears) {
        // Checked from the highest dao down, so the first match is the best one the materials
        // allow.
        if (isEligibleFoundationDao(state, FoundationDao.HEAVEN, boneAgeYears)) {
            return FoundationDao.HEAVEN;
        }
        if (isEligibleFoundationDao(state, FoundationDao.EARTH, boneAgeYears)) {
            return FoundationDao.EARTH;
        }
        if (isEligibleFoundationDao(state, FoundationDao.BLOOD, boneAgeYears)) {
            return FoundationDao.BLOOD;
        }
        if (isEligibleFoundationDao(state, FoundationDao.HUMAN, boneAgeYears)) {
            return FoundationDao.HUMAN;
        }
        return FoundationDao.NONE;
    }

    public static boolean isEligibleFoundationDao(
            FoundationMaterialState state,
            FoundationDao dao,
            int boneAgeYears) {
        // Null and NONE are never eligible, so bestEligibleFoundationDao returns NONE only after
        // all four checks fail.
        if (state == null || dao == null || dao == FoundationDao.NONE) {
            return false;
        }
        return switch (dao) {
            case HUMAN -> state.zhujiDan >= 1;
            case BLOOD -> state.bloodPill >= 3;
            case EARTH -> state.zhujiDan >= 6
                    && state.zhujiSecret;
            // Bone age must be strictly below 21: 20 qualifies, 21 does not. The counts in this
            // switch mirror those listed in foundationRequirements.
            case HEAVEN -> state.zhujiDan >= 9
                    && state.daoFruit >= 1
                    && state.zhujiSecret
                    && boneAgeYears < 21;
            default -> false;
        };
    }

    /** Whether the foundation dao permits forming the given golden core dao. */
    public static boolean isFoundationAllowedForGoldenCore(
            FoundationDao foundationDao,
            GoldenCoreDao dao,
            boolean hasBloodTransformTalisman) {
        if (dao == null || dao == GoldenCoreDao.NONE) {
            return false;
        }
        FoundationDao safeFoundation = foundationDao == null ? FoundationDao.NONE : foundationDao;
        return switch (dao) {
            case HUMAN -> safeFoundation != FoundationDao.NONE;
            // The talisman lets any foundation, even NONE, pass this gate for a BLOOD core.
            case BLOOD -> safeFoundation == FoundationDao.BLOOD || hasBloodTransformTalisman;
            case EARTH -> safeFoundation == FoundationDao.EARTH || safeFoundation == FoundationDao.HEAVEN;
            case HEAVEN -> safeFoundation == FoundationDao.HEAVEN;
            default -> false;
        };
    }

    public static boolean isEligibleGoldenCoreDao(
            GoldenCoreMaterialState state,
            FoundationDao foundationDao,
            GoldenCoreDao dao,
            int boneAgeYears,
            boolean hasBloodTransformTalisman) {
        if (state == null) {
            return false;
        }
        // The gate also rejects a null or NONE dao, so the switch below never runs on null.
        if (!isFoundationAllowedForGoldenCore(
                foundationDao,
                dao,
                hasBloodTransformTalisman)) {
            return false;
        }
        return switch (dao) {
            case HUMAN -> state.jiedanPill >= 1;
            // For a non-BLOOD foundation only the talisman flag is checked here; the talisman item
            // appears in goldenCoreRequirements, not in the material state.
            case BLOOD -> state.bloodJiedanPill >= 3
                    && state.trueBlood >= 1;
            case EARTH -> state.jiedanPill >= 6
                    && state.earthEvilQi >= 1;
            case HEAVEN -> state.jiedanPill >= 9
                    && state.heavenClearQi >= 1
                    && state.creationFruit >= 1
                    && boneAgeYears < 60;
            default -> false;
        };
    }

    public static GoldenCoreDao bestEligibleGoldenCoreDao(
            GoldenCoreMaterialState state,
            FoundationDao foundationDao,
            int boneAgeYears,
            boolean hasBloodTransformTalisman) {
        // Same top-down order as the foundation search: HEAVEN, EARTH, BLOOD, HUMAN, then NONE.
        if (isEligibleGoldenCoreDao(
                state,
                foundationDao,
                GoldenCoreDao.HEAVEN,
                boneAgeYears,
                hasBloodTransformTalisman)) {
            return GoldenCoreDao.HEAVEN;
        }
        if (isEligibleGoldenCoreDao(
                state,
                foundationDao,
                GoldenCoreDao.EARTH,
                boneAgeYears,
                hasBloodTransformTalisman)) {
            return GoldenCoreDao.EARTH;
        }
        if (isEligibleGoldenCoreDao(
                state,
                foundationDao,
                GoldenCoreDao.BLOOD,
                boneAgeYears,
                hasBloodTransformTalisman)) {
            return GoldenCoreDao.BLOOD;
        }
        if (isEligibleGoldenCoreDao(
                state,
                foundationDao,
                GoldenCoreDao.HUMAN,
                boneAgeYears,
                hasBloodTransformTalisman)) {
            return GoldenCoreDao.HUMAN;
        }
        return GoldenCoreDao.NONE;
    }

    public static List<ItemRequirement> foundationRequirements(FoundationDao dao) {
        // Null maps to NONE, which, like any unlisted dao, yields an empty list.
        return switch (dao == null ? FoundationDao.NONE : dao) {
            case HUMAN -> List.of(new ItemRequirement(
                    ModItems.ZHUJI_DAN.get(),
                    1));
            case BLOOD -> List.of(new ItemRequirement(
                    ModItems.BLOOD_SPIRIT_PILL.get(),
                    3));
            case EARTH -> List.of(
                    new ItemRequirement(
                            ModItems.ZHUJI_DAN.get(),
                            6),
                    new ItemRequirement(
                            ModItems.FOUNDATION_SECRET.get(),
                            1));
            case HEAVEN -> List.of(
                    new ItemRequirement(
                            ModItems.ZHUJI_DAN.get(),
                            9),
                    new ItemRequirement(
                            ModItems.DAO_FOUNDATION_FRUIT.get(),
                            1),
                    new ItemRequirement(
                            ModItems.FOUNDATION_SECRET.get(),
                            1));
            default -> List.of();
        };
    }

    public static List<ItemRequirement> goldenCoreRequirements(
            GoldenCoreDao dao,
            FoundationDao foundationDao) {
        FoundationDao safeFoundation = foundationDao == null ? FoundationDao.NONE : foundationDao;
        return switch (dao == null ? GoldenCoreDao.NONE : dao) {
            case HUMAN -> List.of(new ItemRequirement(
                    ModItems.JIEDAN_PILL.get(),
                    1));
            // A BLOOD foundation lists pills and true blood; any other foundation also lists one
            // transformation talisman, matching the talisman route in
            // isFoundationAllowedForGoldenCore.
            case BLOOD -> safeFoundation == FoundationDao.BLOOD
                    ? List.of(
                            new ItemRequirement(
                                    ModItems.BLOOD_JIEDAN_PILL.get(),
                                    3),
                            new ItemRequirement(
                                    ModItems.ALL_CREATURES_TRUE_BLOOD.get(),
                                    1))
                    : List.of(
                            new ItemRequirement(
                                    ModItems.BLOOD_JIEDAN_PILL.get(),
                                    3),
                            new ItemRequirement(
                                    ModItems.ALL_CREATURES_TRUE_BLOOD.get(),
                                    1),
                            new ItemRequirement(
                                    ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(),
                                    1));
            case EARTH -> List.of(
                    new ItemRequirement(
                            ModItems.JIEDAN_PILL.get(),
                            6),
                    new ItemRequirement(
                            ModItems.EARTH_EVIL_QI.get(),
                            1));
            case HEAVEN -> List.of(
                    new ItemRequirement(
                            ModItems.JIEDAN_PILL.get(),
                            9),
                    new ItemRequirement(
                            ModItems.HEAVEN_CLEAR_QI.get(),
                            1),
                    new ItemRequirement(
                            ModItems.NINGZHEN_CREATION_FRUIT.get(),
                            1));
            default -> List.of();
        };
    }

    public static int foundationTribulationWaves(FoundationDao dao) {
        // Only EARTH and HEAVEN foundations bring lightning; HUMAN, BLOOD, NONE and null yield 0
        // waves.
        return switch (dao == null ? FoundationDao.NONE : dao) {
            case EARTH -> 1;
            case HEAVEN -> 3;
            default -> 0;
        };
    }

    public static TribulationProfile tribulationProfile(
            Realm realm,
            SubStage subStage,
            FoundationDao foundationDao,
            GoldenCoreDao goldenCoreDao) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // At Qi Refining peak the wave count comes from the foundation dao, with one bolt per
        // wave. With 0 waves the damage is 0 too, so a HUMAN foundation gives a profile whose
        // requiresTribulation() is false.
        if (safeRealm == Realm.QI_REFINING && safeSubStage == SubStage.PEAK) {
            int waves = foundationTribulationWaves(foundationDao);
            return new TribulationProfile(
                    waves,
                    1,
                    waves > 0 ? Realm.QI_REFINING.tribulationStrikeDamage() : 0);
        }
        // At Foundation Building peak the golden core dao supplies the strike count, used as waves
        // of one bolt each, and the damage.
        if (safeRealm == Realm.FOUNDATION_BUILDING && safeSubStage == SubStage.PEAK) {
            GoldenCoreDao safeDao = goldenCoreDao == null ? GoldenCoreDao.NONE : goldenCoreDao;
            return new TribulationProfile(
                    safeDao.tribulationStrikes(),
                    1,
                    safeDao.tribulationDamage());
        }
        // All other stages read waves, bolts and damage from the realm's own table.
        return new TribulationProfile(
                safeRealm.tribulationCount(safeSubStage),
                safeRealm.tribulationBoltsPerWave(safeSubStage),
                safeRealm.tribulationStrikeDamage());
    }

    public static BreakthroughStep nextAfterSuccess(Realm realm, SubStage subStage) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // A mortal advances straight to Qi Refining EARLY, whatever the sub-stage.
        if (safeRealm == Realm.MORTAL) return new BreakthroughStep(Realm.QI_REFINING, SubStage.EARLY);
        if (safeSubStage.isPeak()) {
            Realm next = safeRealm.next();
            // next() returning the same realm marks the top realm, and the step then repeats the
            // current stage unchanged.
            if (next != safeRealm) return new BreakthroughStep(next, SubStage.EARLY);
            return new BreakthroughStep(safeRealm, safeSubStage);
        }
        return new BreakthroughStep(safeRealm, safeSubStage.next());
    }

    public static BreakthroughStep demoteAfterFailure(Realm realm, SubStage subStage) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // These three realms never drop a realm on failure; they only fall back to EARLY within
        // themselves.
        if (safeRealm == Realm.LOOSE_IMMORTAL
                || safeRealm == Realm.TRUE_IMMORTAL
                || safeRealm == Realm.MORTAL) {
            return new BreakthroughStep(safeRealm, SubStage.EARLY);
        }
        // EARLY falls to the previous realm's PEAK, except that a previous realm of MORTAL gives
        // Mortal EARLY.
        if (safeSubStage == SubStage.EARLY) {
            Realm previous = safeRealm.prev();
            return previous == Realm.MORTAL
                    ? new BreakthroughStep(Realm.MORTAL, SubStage.EARLY)
                    : new BreakthroughStep(previous, SubStage.PEAK);
        }
        // Any other sub-stage steps back one within the same realm.
        return new BreakthroughStep(safeRealm, safeSubStage.prev());
    }

    /** True when the remaining days cover the estimated days of the next higher route. */
    public static boolean hasEnoughLifespanReserve(
            double remainingDays,
            int estimatedHigherRouteDays) {
        // A non-positive estimate returns false before dividing; this also covers the 0 the
        // estimators give for HEAVEN.
        if (estimatedHigherRouteDays <= 0) return false;
        // Negative remaining days count as 0. For example, 20 remaining against 30 estimated gives
        // 0.67, below the 1.0 threshold, so the result is false, while 30 of 30 passes.
        double ratio = Math.max(0.0D, remainingDays) / estimatedHigherRouteDays;
        return ratio >= NPC_HIGHER_DAO_LIFESPAN_RESERVE_THRESHOLD;
    }

    public static double distantAnnualBreakthroughChance(
            Realm realm,
            SubStage subStage,
            Physique physique,
            double annualCultivationGain) {
        // NaN, infinite, zero or negative gains give 0.
        if (!Double.isFinite(annualCultivationGain) || annualCultivationGain <= 0.0D) return 0.0D;
        long max = maxCultivation(realm, subStage, physique);
        // The ratio of one year's gain to the stage capacity, clamped to [0, 1]: a gain of 50
        // against a capacity of 200 gives 0.25, and a gain of 400 gives 1.
        return max <= 0L ? 0.0D : Math.max(0.0D, Math.min(1.0D, annualCultivationGain / max));
    }

    public static int estimateHigherFoundationRouteDays(FoundationDao currentBest) {
        FoundationDao safe = currentBest == null ? FoundationDao.NONE : currentBest;
        // No higher route exists beyond Heaven.
        if (safe == FoundationDao.HEAVEN) return 0;
        // EARTH maps to the 30-day Heaven estimate; NONE, HUMAN and BLOOD all map to the 12-day
        // Earth estimate.
        return safe == FoundationDao.EARTH ? FOUNDATION_HEAVEN_ESTIMATE_DAYS : FOUNDATION_EARTH_ESTIMATE_DAYS;
    }

    public static int estimateHigherGoldenCoreRouteDays(GoldenCoreDao currentBest) {
        GoldenCoreDao safe = currentBest == null ? GoldenCoreDao.NONE : currentBest;
        // Same shape for golden core: HEAVEN gives 0, EARTH gives 60 days, and any lower dao gives
        // 24 days.
        if (safe == GoldenCoreDao.HEAVEN) return 0;
        return safe == GoldenCoreDao.EARTH ? GOLDEN_CORE_HEAVEN_ESTIMATE_DAYS : GOLDEN_CORE_EARTH_ESTIMATE_DAYS;
    }

    /**
     * Counts of foundation materials held, which isEligibleFoundationDao compares against fixed
     * thresholds.
     */
    public record FoundationMaterialState(
            int zhujiDan,
            int bloodPill,
            int daoFruit,
            boolean zhujiSecret) {}

    /**
     * Golden core material counts; the blood transformation talisman is not among them and is
     * passed separately as a flag.
     */
    public record GoldenCoreMaterialState(
            int jiedanPill,
            int bloodJiedanPill,
            int trueBlood,
            int earthEvilQi,
            int heavenClearQi,
            int creationFruit) {}

    /**
     * One entry of a requirement list: an item and how many of it are required.
     */
    public record ItemRequirement(Item item, int count) {}

    /**
     * A profile with 0 waves means no tribulation, regardless of its bolts or damage.
     */
    public record TribulationProfile(int waves, int boltsPerWave, int damage) {
        public boolean requiresTribulation() { return waves > 0; }
    }

    public record BreakthroughStep(Realm realm, SubStage subStage) {}
}
