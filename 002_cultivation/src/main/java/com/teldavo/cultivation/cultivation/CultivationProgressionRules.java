/*
 * Stateless rules that turn a cultivator's realm, sub-stage, physique, daos and held materials
 * into numbers and decisions. Eligibility checks feed the best-dao pickers, which try daos from
 * HEAVEN down to HUMAN and return the first that passes. The requirement lists name the matching
 * items for each dao. Tribulation profiles take waves, bolts and damage from the dao being formed
 * at the two PEAK gates and from realm tables elsewhere, and the NPC chance and lifespan helpers
 * read those profiles and route-day estimates. Most entry points treat a null realm, sub-stage or
 * dao as MORTAL, EARLY or NONE, while the eligibility checks return false instead.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.world.item.Item;

/**
 * Pure progression formulas for realms, daos and tribulations.
 */
public final class CultivationProgressionRules {
    /**
     * Fallback absorb multiplier used only for MORTAL when the realm's own base multiplier is not
     * positive.
     */
    public static final double MORTAL_EQUIPPED_TECHNIQUE_BASE_MULT = 1.0D;
    /**
     * Minimum ratio of remaining lifespan days to estimated route days; at 1.0 the whole estimate
     * must fit into the remaining days.
     */
    public static final double NPC_HIGHER_DAO_LIFESPAN_RESERVE_THRESHOLD = 1.0D;
    public static final int NPC_TRIBULATION_FAILURE_WEAKNESS_DAYS = 3;
    public static final double NPC_TRIBULATION_DEATH_CHANCE = 0.02D;

    private static final int FOUNDATION_HEAVEN_ESTIMATE_DAYS = 30;
    private static final int FOUNDATION_EARTH_ESTIMATE_DAYS = 12;
    private static final int GOLDEN_CORE_HEAVEN_ESTIMATE_DAYS = 60;
    private static final int GOLDEN_CORE_EARTH_ESTIMATE_DAYS = 24;

    /**
     * Cultivation points per point of realm max qi, so a realm max qi of 100 gives a cultivation
     * cap of 1000 before the physique multiplier.
     */
    public static final long CULTIVATION_PER_QI_SCALE = 10L;

    private CultivationProgressionRules() {
    }

    /**
     * Example: maxQi 100 gives base 1000, and a multiplier of 0.8 gives 800. The floors of 1 keep
     * the cap positive even when maxQi is zero or the multiplier rounds the result down to
     * nothing.
     */
    public static long maxCultivation(Realm realm, SubStage subStage, Physique physique) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        long base = Math.max(1L, safeRealm.maxQi(safeSubStage) * CULTIVATION_PER_QI_SCALE);
        double multiplier = PhysiqueBonusHelper.cultivationRequirementMultiplier(physique);
        // An exact 1.0 multiplier skips the double round trip and returns the base unchanged.
        return multiplier == 1.0D ? base : Math.max(1L, Math.round(base * multiplier));
    }

    /**
     * Returns 0 unless a technique is equipped and cultivation is allowed. Otherwise a positive
     * realm base wins, MORTAL falls back to 1.0, and any other realm with a non-positive base gets
     * 0.
     */
    public static double baseAbsorbMultiplier(Realm realm, boolean hasEquippedTechnique, boolean canCultivate) {
        if (!hasEquippedTechnique || !canCultivate) {
            return 0.0D;
        }

        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        int realmBase = safeRealm.baseAbsorbMult();
        if (realmBase > 0) {
            return realmBase;
        }
        if (safeRealm == Realm.MORTAL) {
            return MORTAL_EQUIPPED_TECHNIQUE_BASE_MULT;
        }
        return 0.0D;
    }

    /**
     * The first dao that passes wins, so a higher dao shadows lower ones. Example: 9 zhuji dan, a
     * dao fruit, the secret and bone age 25 fail HEAVEN only on age, so the result is EARTH.
     */
    public static FoundationDao bestEligibleFoundationDao(FoundationMaterialState state, int boneAgeYears) {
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

    public static boolean isEligibleFoundationDao(FoundationMaterialState state,
                                                  FoundationDao dao,
                                                  int boneAgeYears) {
        if (state == null || dao == null || dao == FoundationDao.NONE) {
            return false;
        }
        // The counts mirror foundationRequirements, but the bone-age limit on HEAVEN exists only
        // here, so holding every listed item is not enough past age 20.
        return switch (dao) {
            case HUMAN -> state.zhujiDan >= 1;
            case BLOOD -> state.bloodPill >= 3;
            case EARTH -> state.zhujiDan >= 6 && state.zhujiSecret;
            case HEAVEN -> state.zhujiDan >= 9
                    && state.daoFruit >= 1
                    && state.zhujiSecret
                    && boneAgeYears < 21;
            default -> false;
        };
    }

    /**
     * Decides which foundations may lead to each golden core dao. HUMAN accepts any real
     * foundation, EARTH accepts EARTH or HEAVEN, and HEAVEN needs HEAVEN. BLOOD accepts a BLOOD
     * foundation or, with the talisman, any foundation including NONE.
     */
    public static boolean isFoundationAllowedForGoldenCore(FoundationDao foundationDao,
                                                           GoldenCoreDao dao,
                                                           boolean hasBloodTransformTalisman) {
        if (dao == null || dao == GoldenCoreDao.NONE) {
            return false;
        }
        FoundationDao safeFoundation = foundationDao == null ? FoundationDao.NONE : foundationDao;
        return switch (dao) {
            case HUMAN -> safeFoundation != FoundationDao.NONE;
            case BLOOD -> safeFoundation == FoundationDao.BLOOD || hasBloodTransformTalisman;
            case EARTH -> safeFoundation == FoundationDao.EARTH || safeFoundation == FoundationDao.HEAVEN;
            case HEAVEN -> safeFoundation == FoundationDao.HEAVEN;
            default -> false;
        };
    }

    public static boolean isEligibleGoldenCoreDao(GoldenCoreMaterialState state,
                                                  FoundationDao foundationDao,
                                                  GoldenCoreDao dao,
                                                  int boneAgeYears,
                                                  boolean hasBloodTransformTalisman) {
        if (state == null) {
            return false;
        }
        // This check must come before the switch: a null dao is rejected here, so the switch below
        // never receives null and cannot throw on it.
        if (!isFoundationAllowedForGoldenCore(foundationDao, dao, hasBloodTransformTalisman)) {
            return false;
        }
        return switch (dao) {
            case HUMAN -> state.jiedanPill >= 1;
            // The talisman needed for a non-blood foundation is checked through the boolean
            // argument, not through this material state.
            case BLOOD -> state.bloodJiedanPill >= 3 && state.trueBlood >= 1;
            case EARTH -> state.jiedanPill >= 6 && state.earthEvilQi >= 1;
            case HEAVEN -> state.jiedanPill >= 9
                    && state.heavenClearQi >= 1
                    && state.creationFruit >= 1
                    && boneAgeYears < 60;
            default -> false;
        };
    }

    /**
     * Same top-down order as the foundation picker. Here foundation compatibility and the bone-age
     * limit under 60 for HEAVEN also decide which dao is picked.
     */
    public static GoldenCoreDao bestEligibleGoldenCoreDao(GoldenCoreMaterialState state,
                                                          FoundationDao foundationDao,
                                                          int boneAgeYears,
                                                          boolean hasBloodTransformTalisman) {
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.HEAVEN,
                boneAgeYears, hasBloodTransformTalisman)) {
            return GoldenCoreDao.HEAVEN;
        }
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.EARTH,
                boneAgeYears, hasBloodTransformTalisman)) {
            return GoldenCoreDao.EARTH;
        }
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.BLOOD,
                boneAgeYears, hasBloodTransformTalisman)) {
            return GoldenCoreDao.BLOOD;
        }
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.HUMAN,
                boneAgeYears, hasBloodTransformTalisman)) {
            return GoldenCoreDao.HUMAN;
        }
        return GoldenCoreDao.NONE;
    }

    /**
     * Returns immutable lists, and an empty list for NONE or null, so callers can iterate without
     * null checks.
     */
    public static List<ItemRequirement> foundationRequirements(FoundationDao dao) {
        return switch (dao == null ? FoundationDao.NONE : dao) {
            case HUMAN -> List.of(new ItemRequirement(ModItems.ZHUJI_DAN.get(), 1));
            case BLOOD -> List.of(new ItemRequirement(ModItems.BLOOD_SPIRIT_PILL.get(), 3));
            case EARTH -> List.of(
                    new ItemRequirement(ModItems.ZHUJI_DAN.get(), 6),
                    new ItemRequirement(ModItems.FOUNDATION_SECRET.get(), 1)
            );
            case HEAVEN -> List.of(
                    new ItemRequirement(ModItems.ZHUJI_DAN.get(), 9),
                    new ItemRequirement(ModItems.DAO_FOUNDATION_FRUIT.get(), 1),
                    new ItemRequirement(ModItems.FOUNDATION_SECRET.get(), 1)
            );
            default -> List.of();
        };
    }

    public static List<ItemRequirement> goldenCoreRequirements(GoldenCoreDao dao, FoundationDao foundationDao) {
        FoundationDao safeFoundation = foundationDao == null ? FoundationDao.NONE : foundationDao;
        return switch (dao == null ? GoldenCoreDao.NONE : dao) {
            case HUMAN -> List.of(new ItemRequirement(ModItems.JIEDAN_PILL.get(), 1));
            // A blood core from any other foundation also consumes the transformation talisman,
            // matching the talisman route allowed in isFoundationAllowedForGoldenCore.
            case BLOOD -> safeFoundation == FoundationDao.BLOOD
                    ? List.of(
                    new ItemRequirement(ModItems.BLOOD_JIEDAN_PILL.get(), 3),
                    new ItemRequirement(ModItems.ALL_CREATURES_TRUE_BLOOD.get(), 1)
            )
                    : List.of(
                    new ItemRequirement(ModItems.BLOOD_JIEDAN_PILL.get(), 3),
                    new ItemRequirement(ModItems.ALL_CREATURES_TRUE_BLOOD.get(), 1),
                    new ItemRequirement(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), 1)
            );
            case EARTH -> List.of(
                    new ItemRequirement(ModItems.JIEDAN_PILL.get(), 6),
                    new ItemRequirement(ModItems.EARTH_EVIL_QI.get(), 1)
            );
            case HEAVEN -> List.of(
                    new ItemRequirement(ModItems.JIEDAN_PILL.get(), 9),
                    new ItemRequirement(ModItems.HEAVEN_CLEAR_QI.get(), 1),
                    new ItemRequirement(ModItems.NINGZHEN_CREATION_FRUIT.get(), 1)
            );
            default -> List.of();
        };
    }

    /**
     * HUMAN, BLOOD, NONE and null give 0 waves, so those foundations skip the tribulation
     * entirely.
     */
    public static int foundationTribulationWaves(FoundationDao dao) {
        return switch (dao == null ? FoundationDao.NONE : dao) {
            case EARTH -> 1;
            case HEAVEN -> 3;
            default -> 0;
        };
    }

    public static TribulationProfile tribulationProfile(Realm realm,
                                                        SubStage subStage,
                                                        FoundationDao foundationDao,
                                                        GoldenCoreDao goldenCoreDao) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;

        // At the Qi Refining peak the wave count depends on the foundation dao passed in. With
        // zero waves the damage is forced to 0 as well.
        if (safeRealm == Realm.QI_REFINING && safeSubStage == SubStage.PEAK) {
            int waves = foundationTribulationWaves(foundationDao);
            return new TribulationProfile(
                    waves,
                    1,
                    waves > 0 ? Realm.QI_REFINING.tribulationStrikeDamage() : 0
            );
        }

        // At the Foundation Building peak the golden core dao supplies the strike count, and each
        // strike is its own single-bolt wave.
        if (safeRealm == Realm.FOUNDATION_BUILDING && safeSubStage == SubStage.PEAK) {
            GoldenCoreDao safeDao = goldenCoreDao == null ? GoldenCoreDao.NONE : goldenCoreDao;
            return new TribulationProfile(
                    safeDao.tribulationStrikes(),
                    1,
                    safeDao.tribulationDamage()
            );
        }

        // Every other realm and sub-stage reads waves, bolts per wave and damage from the realm's
        // own tables.
        return new TribulationProfile(
                safeRealm.tribulationCount(safeSubStage),
                safeRealm.tribulationBoltsPerWave(safeSubStage),
                safeRealm.tribulationStrikeDamage()
        );
    }

    /**
     * Example: QI_REFINING PEAK moves to FOUNDATION_BUILDING EARLY. MORTAL always moves to
     * QI_REFINING EARLY whatever its sub-stage. A peak whose next() returns the same realm stays
     * where it is.
     */
    public static BreakthroughStep nextAfterSuccess(Realm realm, SubStage subStage) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;

        if (safeRealm == Realm.MORTAL) {
            return new BreakthroughStep(Realm.QI_REFINING, SubStage.EARLY);
        }
        if (safeSubStage.isPeak()) {
            Realm next = safeRealm.next();
            if (next != safeRealm) {
                return new BreakthroughStep(next, SubStage.EARLY);
            }
            return new BreakthroughStep(safeRealm, safeSubStage);
        }
        return new BreakthroughStep(safeRealm, safeSubStage.next());
    }

    /**
     * MORTAL and both immortal realms are never demoted across realms; they only reset to EARLY.
     * An EARLY stage drops to the previous realm's PEAK, except that a drop into MORTAL lands on
     * MORTAL EARLY. Example: FOUNDATION_BUILDING EARLY falls to QI_REFINING PEAK.
     */
    public static BreakthroughStep demoteAfterFailure(Realm realm, SubStage subStage) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;

        if (safeRealm == Realm.LOOSE_IMMORTAL || safeRealm == Realm.TRUE_IMMORTAL || safeRealm == Realm.MORTAL) {
            return new BreakthroughStep(safeRealm, SubStage.EARLY);
        }
        if (safeSubStage == SubStage.EARLY) {
            Realm previous = safeRealm.prev();
            if (previous == Realm.MORTAL) {
                return new BreakthroughStep(Realm.MORTAL, SubStage.EARLY);
            }
            return new BreakthroughStep(previous, SubStage.PEAK);
        }
        return new BreakthroughStep(safeRealm, safeSubStage.prev());
    }

    /**
     * Burden is waves × bolts × damage, with damage floored at 1 and the product floored at 1. The
     * chance is 1 − burden/1000, kept between 0.35 and 0.95. Example: 3 waves, 1 bolt, damage 40
     * give burden 120 and a chance of 0.88. A profile without waves always succeeds.
     */
    public static double npcTribulationSuccessChance(TribulationProfile profile) {
        if (profile == null || !profile.requiresTribulation()) {
            return 1.0D;
        }
        double burden = Math.max(1.0D,
                profile.waves() * profile.boltsPerWave() * Math.max(1, profile.damage()));
        return Math.max(0.35D, Math.min(0.95D, 1.0D - (burden / 1_000.0D)));
    }

    public static boolean hasEnoughLifespanReserve(double remainingDays, int estimatedHigherRouteDays) {
        // A non-positive estimate means there is no higher route, so it never counts as having a
        // reserve. HEAVEN's route estimate of 0 always lands here.
        if (estimatedHigherRouteDays <= 0) {
            return false;
        }
        // Negative remaining days count as zero. Example: 20 days left against a 30-day estimate
        // gives 0.67, below the 1.0 threshold, so the result is false.
        double reserveMultiplier = Math.max(0.0D, remainingDays) / estimatedHigherRouteDays;
        return reserveMultiplier >= NPC_HIGHER_DAO_LIFESPAN_RESERVE_THRESHOLD;
    }

    public static double distantAnnualBreakthroughChance(Realm realm,
                                                         SubStage subStage,
                                                         Physique physique,
                                                         double annualCultivationGain) {
        // NaN, infinite, zero or negative yearly gains all yield no chance.
        if (!Double.isFinite(annualCultivationGain) || annualCultivationGain <= 0.0D) {
            return 0.0D;
        }
        long max = maxCultivation(realm, subStage, physique);
        if (max <= 0L) {
            return 0.0D;
        }
        // The yearly gain as a fraction of the stage cap, capped at 1. Example: a gain of 500
        // against a cap of 1000 gives 0.5.
        return Math.max(0.0D, Math.min(1.0D, annualCultivationGain / max));
    }

    /**
     * HEAVEN has nothing above it and returns 0. EARTH returns the estimate for reaching HEAVEN,
     * and every lower dao, including NONE, returns the EARTH estimate.
     */
    public static int estimateHigherFoundationRouteDays(FoundationDao currentBest) {
        FoundationDao safe = currentBest == null ? FoundationDao.NONE : currentBest;
        return safe == FoundationDao.HEAVEN
                ? 0
                : safe == FoundationDao.EARTH ? FOUNDATION_HEAVEN_ESTIMATE_DAYS : FOUNDATION_EARTH_ESTIMATE_DAYS;
    }

    /**
     * Same ladder as the foundation estimate, using the golden core day constants.
     */
    public static int estimateHigherGoldenCoreRouteDays(GoldenCoreDao currentBest) {
        GoldenCoreDao safe = currentBest == null ? GoldenCoreDao.NONE : currentBest;
        return safe == GoldenCoreDao.HEAVEN
                ? 0
                : safe == GoldenCoreDao.EARTH ? GOLDEN_CORE_HEAVEN_ESTIMATE_DAYS : GOLDEN_CORE_EARTH_ESTIMATE_DAYS;
    }

    public record ItemRequirement(Item item, int count) {
    }

    /**
     * Counts of held foundation materials plus whether the foundation secret is held. Each field
     * is compared against the thresholds in isEligibleFoundationDao.
     */
    public record FoundationMaterialState(int zhujiDan, int bloodPill, int daoFruit, boolean zhujiSecret) {
    }

    public record GoldenCoreMaterialState(int jiedanPill, int bloodJiedanPill,
                                          int trueBlood, int earthEvilQi,
                                          int heavenClearQi, int creationFruit) {
    }

    public record TribulationProfile(int waves, int boltsPerWave, int damage) {
        /**
         * Only the wave count decides whether a tribulation happens; bolts and damage are ignored
         * when waves are zero.
         */
        public boolean requiresTribulation() {
            return waves > 0;
        }
    }

    public record BreakthroughStep(Realm realm, SubStage subStage) {
    }
}
