/*
 * Pure functions that turn a cultivator's realm, sub-stage, physique, chosen Daos and material
 * counts into game numbers: cultivation caps, absorb multipliers, item costs, eligibility checks,
 * breakthrough and demotion steps, tribulation profiles and NPC odds. Null realm, sub-stage or Dao
 * inputs are mostly replaced with MORTAL, EARLY or the NONE Dao before use, so such calls get a
 * defined result instead of an exception. The methods feed each other: the bestEligible methods
 * try the isEligible checks from the highest route down, tribulationProfile uses
 * foundationTribulationWaves, npcTribulationSuccessChance reads a TribulationProfile, and the
 * route-day estimates pair with hasEnoughLifespanReserve. Nothing is stored between calls; the
 * only fields are constants.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.world.item.Item;

/** Pure deterministic rules; callers supply already-canonical state and apply results. */
public final class CultivationProgressionRules {
    private CultivationProgressionRules() {}

    /**
     * Converts a realm's max Qi into cultivation points for realms above Qi Refining; for example,
     * a max Qi of 50 gives a base cap of 500.
     */
    public static final long CULTIVATION_PER_QI_SCALE = 10L;

    /**
     * Ratio of remaining lifespan days to estimated route days that must be reached; at 1.0 the
     * NPC needs at least as many days left as the estimate.
     */
    public static final double NPC_HIGHER_DAO_LIFESPAN_RESERVE_THRESHOLD = 1.0;

    public static final double MORTAL_EQUIPPED_TECHNIQUE_BASE_MULT = 1.0;

    /** Days of weakness after a failed NPC tribulation. */
    public static final int NPC_TRIBULATION_FAILURE_WEAKNESS_DAYS = 3;

    /**
     * A probability between 0 and 1, so 0.02 is a 2 percent chance.
     */
    public static final double NPC_TRIBULATION_DEATH_CHANCE = 0.02D;

    /**
     * Days estimated to reach the Heaven golden core route from Earth, returned by
     * estimateHigherGoldenCoreRouteDays.
     */
    private static final int GOLDEN_CORE_HEAVEN_ESTIMATE_DAYS = 60;

    /**
     * The first value is returned for golden core routes below Earth; the two foundation values
     * play the same roles in estimateHigherFoundationRouteDays.
     */
    private static final int GOLDEN_CORE_EARTH_ESTIMATE_DAYS = 24;
    private static final int FOUNDATION_HEAVEN_ESTIMATE_DAYS = 30;
    private static final int FOUNDATION_EARTH_ESTIMATE_DAYS = 12;

    /** Mortals have a fixed cap, Qi Refining scales with the legacy layer, and higher
        realms use the realm's max Qi times the scale, adjusted by physique. */
    public static long maxCultivation(Realm realm, SubStage subStage, Physique physique) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // Mortals ignore sub-stage and physique entirely.
        if (safeRealm == Realm.MORTAL) return 1000L;
        if (safeRealm == Realm.QI_REFINING) {
            return 100L * ProgressionState.legacyLayer(safeSubStage);
        }
        // The floor of 1 keeps the cap positive, so the division in
        // distantAnnualBreakthroughChance always has a nonzero divisor.
        long base = Math.max(1L, safeRealm.maxQi(safeSubStage) * CULTIVATION_PER_QI_SCALE);
        double multiplier = PhysiqueBonusHelper.cultivationRequirementMultiplier(physique);
        // The physique multiplier is applied by rounding; for example, base 500 with a multiplier
        // of 1.2 gives 600, and the floor of 1 applies again after rounding.
        return multiplier == 1.0D ? base : Math.max(1L, Math.round(base * multiplier));
    }

    /** Without an equipped technique, or when cultivation is not possible, nothing is
        absorbed; mortals without a realm base fall back to a fixed multiplier. */
    public static double baseAbsorbMultiplier(
            Realm realm, boolean hasEquippedTechnique, boolean canCultivate) {
        if (!hasEquippedTechnique || !canCultivate) return 0D;
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        int realmBase = safeRealm.baseAbsorbMult();
        // A positive realm base wins; otherwise only Mortal gets the fixed 1.0 and every other
        // realm absorbs nothing.
        if (realmBase > 0) return realmBase;
        return safeRealm == Realm.MORTAL ? MORTAL_EQUIPPED_TECHNIQUE_BASE_MULT : 0D;
    }

    public static List<ItemRequirement> foundationRequirements(FoundationDao dao) {
        // Special routes are checked before the switch and take their costs from DarkDaoRoutes by
        // ordinal; the false flag selects foundation costs, while goldenCoreRequirements passes
        // true. Each cost becomes the item of a one-item stack with its count narrowed to int.
        if (dao != null && DarkDaoRoutes.special(dao.ordinal()))
            return DarkDaoRoutes.costs(dao.ordinal(), false).stream()
                    .map(c -> new ItemRequirement(DarkDaoRoutes.stack(c.id(), 1).m_41720_(), (int) c.count()))
                    .toList();
        // A null Dao is treated as NONE and yields an empty list, as does any Dao not listed.
        return switch (dao == null ? FoundationDao.NONE : dao) {
            case HUMAN -> List.of(new ItemRequirement(ModItems.ZHUJI_DAN.get(), 1));
            case BLOOD -> List.of(new ItemRequirement(ModItems.BLOOD_SPIRIT_PILL.get(), 3));
            case EARTH -> List.of(
                    new ItemRequirement(ModItems.ZHUJI_DAN.get(), 6),
                    new ItemRequirement(ModItems.FOUNDATION_SECRET.get(), 1));
            case HEAVEN -> List.of(
                    new ItemRequirement(ModItems.ZHUJI_DAN.get(), 9),
                    new ItemRequirement(ModItems.DAO_FOUNDATION_FRUIT.get(), 1),
                    new ItemRequirement(ModItems.FOUNDATION_SECRET.get(), 1));
            default -> List.of();
        };
    }

    public static List<ItemRequirement> goldenCoreRequirements(GoldenCoreDao dao, FoundationDao foundationDao) {
        FoundationDao safeFoundation = foundationDao == null ? FoundationDao.NONE : foundationDao;
        if (dao != null && DarkDaoRoutes.special(dao.ordinal()))
            return DarkDaoRoutes.costs(dao.ordinal(), true).stream()
                    .map(c -> new ItemRequirement(DarkDaoRoutes.stack(c.id(), 1).m_41720_(), (int) c.count()))
                    .toList();
        return switch (dao == null ? GoldenCoreDao.NONE : dao) {
            case HUMAN -> List.of(new ItemRequirement(ModItems.JIEDAN_PILL.get(), 1));
            // Without a Blood foundation the Blood golden core route also costs a transformation
            // talisman, matching the talisman allowance in isFoundationAllowedForGoldenCore.
            case BLOOD -> safeFoundation == FoundationDao.BLOOD
                    ? List.of(
                            new ItemRequirement(ModItems.BLOOD_JIEDAN_PILL.get(), 3),
                            new ItemRequirement(ModItems.ALL_CREATURES_TRUE_BLOOD.get(), 1))
                    : List.of(
                            new ItemRequirement(ModItems.BLOOD_JIEDAN_PILL.get(), 3),
                            new ItemRequirement(ModItems.ALL_CREATURES_TRUE_BLOOD.get(), 1),
                            new ItemRequirement(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), 1));
            case EARTH -> List.of(
                    new ItemRequirement(ModItems.JIEDAN_PILL.get(), 6),
                    new ItemRequirement(ModItems.EARTH_EVIL_QI.get(), 1));
            case HEAVEN -> List.of(
                    new ItemRequirement(ModItems.JIEDAN_PILL.get(), 9),
                    new ItemRequirement(ModItems.HEAVEN_CLEAR_QI.get(), 1),
                    new ItemRequirement(ModItems.NINGZHEN_CREATION_FRUIT.get(), 1));
            default -> List.of();
        };
    }

    public static boolean isFoundationAllowedForGoldenCore(
            FoundationDao foundationDao, GoldenCoreDao dao, boolean hasBloodTransformTalisman) {
        if (dao == null || dao == GoldenCoreDao.NONE) return false;
        FoundationDao foundation = foundationDao == null ? FoundationDao.NONE : foundationDao;
        return switch (dao) {
            // These routes accept any foundation except NONE.
            case HUMAN, DEMONIC, SOUL -> foundation != FoundationDao.NONE;
            case BLOOD -> foundation == FoundationDao.BLOOD || hasBloodTransformTalisman;
            // Earth accepts an Earth or Heaven foundation, while Heaven accepts only Heaven, so
            // the routes form a ladder.
            case EARTH -> foundation == FoundationDao.EARTH || foundation == FoundationDao.HEAVEN;
            case HEAVEN -> foundation == FoundationDao.HEAVEN;
            default -> false;
        };
    }

    public static int foundationTribulationWaves(FoundationDao dao) {
        return switch (dao == null ? FoundationDao.NONE : dao) {
            // NONE and any unlisted Dao get zero waves.
            case HUMAN, BLOOD, EARTH, DEMONIC, SOUL -> 1;
            case HEAVEN -> 3;
            default -> 0;
        };
    }

    public static boolean isEligibleFoundationDao(
            FoundationMaterialState state, FoundationDao dao, int boneAgeYears) {
        if (state == null || dao == null || dao == FoundationDao.NONE) return false;
        return switch (dao) {
            case HUMAN -> state.zhujiDan >= 1;
            case BLOOD -> state.bloodPill >= 3;
            case EARTH -> state.zhujiDan >= 6 && state.zhujiSecret;
            // The bone age limit is strict: 20 years qualifies, 21 does not.
            case HEAVEN -> state.zhujiDan >= 9 && state.daoFruit >= 1 && state.zhujiSecret
                    && boneAgeYears < 21;
            default -> false;
        };
    }

    /** Returns the highest eligible Dao, or NONE when no route is met. */
    public static FoundationDao bestEligibleFoundationDao(
            FoundationMaterialState state, int boneAgeYears) {
        // Checks run from highest to lowest and the first match wins; for example, nine pills, a
        // fruit and the secret at bone age 25 fail Heaven and fall through to Earth.
        if (isEligibleFoundationDao(state, FoundationDao.HEAVEN, boneAgeYears))
            return FoundationDao.HEAVEN;
        if (isEligibleFoundationDao(state, FoundationDao.EARTH, boneAgeYears))
            return FoundationDao.EARTH;
        if (isEligibleFoundationDao(state, FoundationDao.BLOOD, boneAgeYears))
            return FoundationDao.BLOOD;
        if (isEligibleFoundationDao(state, FoundationDao.HUMAN, boneAgeYears))
            return FoundationDao.HUMAN;
        return FoundationDao.NONE;
    }

    /**
     * The realm and sub-stage produced by a promotion or demotion.
     */
    public record BreakthroughStep(Realm realm, SubStage subStage) {}

    /** 每次成功只上升一个位格。 */
    public static BreakthroughStep nextAfterSuccess(Realm realm, SubStage subStage) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // Realms without ordinary breakthrough come back unchanged.
        if (!safeRealm.allowsOrdinaryBreakthrough()) {
            return new BreakthroughStep(safeRealm, safeSubStage);
        }
        if (safeRealm == Realm.MORTAL) {
            // A mortal always enters Qi Refining at EARLY whatever sub-stage was passed.
            return new BreakthroughStep(Realm.QI_REFINING, SubStage.EARLY);
        }
        if (safeSubStage.isPeak()) {
            Realm nextRealm = safeRealm.next();
            // If next() returns the same realm, the top realm has been reached and the step stays
            // at PEAK instead of wrapping.
            return nextRealm == safeRealm
                    ? new BreakthroughStep(safeRealm, safeSubStage)
                    : new BreakthroughStep(nextRealm, SubStage.EARLY);
        }
        return new BreakthroughStep(safeRealm, safeSubStage.next());
    }

    /**
     * 失败退一个小境界；初期则退回上一大境界的巅峰。
     * 不走普通突破的境界保持原境界并回到初期。
     */
    public static BreakthroughStep demoteAfterFailure(Realm realm, SubStage subStage) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // Mortals and realms without ordinary breakthrough stay put but are reset to EARLY.
        if (!safeRealm.allowsOrdinaryBreakthrough() || safeRealm == Realm.MORTAL) {
            return new BreakthroughStep(safeRealm, SubStage.EARLY);
        }
        if (safeSubStage == SubStage.EARLY) {
            Realm previousRealm = safeRealm.prev();
            // Dropping out of Qi Refining EARLY lands on Mortal EARLY, since mortals have no PEAK
            // to return to.
            return previousRealm == Realm.MORTAL
                    ? new BreakthroughStep(Realm.MORTAL, SubStage.EARLY)
                    : new BreakthroughStep(previousRealm, SubStage.PEAK);
        }
        return new BreakthroughStep(safeRealm, safeSubStage.prev());
    }

    public record TribulationProfile(int waves, int boltsPerWave, int damage) {
        /**
         * Zero or negative waves mean no tribulation is run.
         */
        public boolean requiresTribulation() {
            return waves > 0;
        }
    }

    public static TribulationProfile tribulationProfile(
            Realm realm, SubStage subStage, FoundationDao foundationDao, GoldenCoreDao goldenCoreDao) {
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        SubStage safeSubStage = subStage == null ? SubStage.EARLY : subStage;
        // Peak Qi Refining takes its waves from the foundation Dao, with at least one wave even
        // for NONE, and one bolt per wave.
        if (safeRealm == Realm.QI_REFINING && safeSubStage == SubStage.PEAK) {
            int waves = Math.max(1, foundationTribulationWaves(foundationDao));
            return new TribulationProfile(
                    waves, 1, waves > 0 ? Realm.QI_REFINING.tribulationStrikeDamage() : 0);
        }
        // Peak Foundation Building takes strike count and damage from the golden core Dao, with
        // one bolt each; these two cases run before the generic realm lookup.
        if (safeRealm == Realm.FOUNDATION_BUILDING && safeSubStage == SubStage.PEAK) {
            GoldenCoreDao safeDao = goldenCoreDao == null ? GoldenCoreDao.NONE : goldenCoreDao;
            return new TribulationProfile(
                    safeDao.tribulationStrikes(), 1, safeDao.tribulationDamage());
        }
        return new TribulationProfile(
                safeRealm.tribulationCount(safeSubStage),
                safeRealm.tribulationBoltsPerWave(safeSubStage),
                safeRealm.tribulationStrikeDamage());
    }

    /**
     * Heavier tribulations lower an NPC's success chance, which is clamped
     * between 0.35 and 0.95.
     */
    public static double npcTribulationSuccessChance(TribulationProfile profile) {
        if (profile == null || !profile.requiresTribulation()) return 1.0D;
        // Burden is waves times bolts times damage, each damage value counted as at least 1; for
        // example, 3 waves of 1 bolt at 100 damage give a burden of 300.
        double burden = Math.max(
                1.0D,
                profile.waves() * profile.boltsPerWave()
                        * Math.max(1, profile.damage()));
        // That burden of 300 yields 0.7; a burden of 20 would give 0.98 and is capped at 0.95, and
        // any burden of 650 or more hits the 0.35 floor.
        return Math.max(0.35D, Math.min(0.95D, 1.0D - burden / 1_000.0D));
    }

    public static boolean hasEnoughLifespanReserve(
            double remainingDays, int estimatedHigherRouteDays) {
        // A zero estimate, which the route estimators return for Heaven, means there is no higher
        // route, so the answer is false and no division by zero occurs.
        if (estimatedHigherRouteDays <= 0) {
            return false;
        }
        // Negative remaining days count as zero; with 30 days left and a 30-day estimate the ratio
        // is 1.0 and passes, while 29 days fails.
        return Math.max(0.0D, remainingDays) / estimatedHigherRouteDays
                >= NPC_HIGHER_DAO_LIFESPAN_RESERVE_THRESHOLD;
    }

    public static double distantAnnualBreakthroughChance(
            Realm realm, SubStage subStage, Physique physique, double annualCultivationGain) {
        // NaN, infinite, zero or negative gains give no chance at all.
        if (!Double.isFinite(annualCultivationGain) || annualCultivationGain <= 0.0D) {
            return 0.0D;
        }
        long maximum = maxCultivation(realm, subStage, physique);
        if (maximum <= 0L) return 0.0D;
        // The chance is the share of the cap gained in a year, clamped to 0..1; a mortal gaining
        // 250 against the cap of 1000 gets 0.25, and 1500 gives 1.0.
        return Math.max(0.0D, Math.min(1.0D, annualCultivationGain / maximum));
    }

    public static int estimateHigherFoundationRouteDays(FoundationDao currentBest) {
        FoundationDao safe = currentBest == null ? FoundationDao.NONE : currentBest;
        if (safe == FoundationDao.HEAVEN) return 0;
        // Earth is one step from Heaven and gets the longer estimate; every lower route, including
        // NONE, gets the shorter Earth estimate.
        return safe == FoundationDao.EARTH
                ? FOUNDATION_HEAVEN_ESTIMATE_DAYS
                : FOUNDATION_EARTH_ESTIMATE_DAYS;
    }

    public static int estimateHigherGoldenCoreRouteDays(GoldenCoreDao currentBest) {
        GoldenCoreDao safe = currentBest == null ? GoldenCoreDao.NONE : currentBest;
        if (safe == GoldenCoreDao.HEAVEN) return 0;
        // Same ladder as the foundation estimate: Earth maps to the Heaven estimate, everything
        // below Earth to the Earth estimate.
        return safe == GoldenCoreDao.EARTH
                ? GOLDEN_CORE_HEAVEN_ESTIMATE_DAYS
                : GOLDEN_CORE_EARTH_ESTIMATE_DAYS;
    }

    public record ItemRequirement(Item item, int count) {}

    /**
     * Counts and a flag that isEligibleFoundationDao compares with each route's cost.
     */
    public record FoundationMaterialState(
            int zhujiDan, int bloodPill, int daoFruit, boolean zhujiSecret) {}

    public record GoldenCoreMaterialState(
            int jiedanPill,
            int bloodJiedanPill,
            int trueBlood,
            int earthEvilQi,
            int heavenClearQi,
            int creationFruit) {}

    public static boolean isEligibleGoldenCoreDao(
            GoldenCoreMaterialState state,
            FoundationDao foundationDao,
            GoldenCoreDao dao,
            int boneAgeYears,
            boolean hasBloodTransformTalisman) {
        if (state == null) return false;
        // This check also rejects a null or NONE Dao, so the switch below never receives null.
        if (!isFoundationAllowedForGoldenCore(foundationDao, dao, hasBloodTransformTalisman)) {
            return false;
        }
        return switch (dao) {
            case HUMAN -> state.jiedanPill >= 1;
            // The talisman is only checked as a flag in the foundation check above, not counted
            // here.
            case BLOOD -> state.bloodJiedanPill >= 3 && state.trueBlood >= 1;
            case EARTH -> state.jiedanPill >= 6 && state.earthEvilQi >= 1;
            // Heaven also needs a bone age strictly under 60 years.
            case HEAVEN -> state.jiedanPill >= 9 && state.heavenClearQi >= 1
                    && state.creationFruit >= 1 && boneAgeYears < 60;
            default -> false;
        };
    }

    public static GoldenCoreDao bestEligibleGoldenCoreDao(
            GoldenCoreMaterialState state,
            FoundationDao foundationDao,
            int boneAgeYears,
            boolean hasBloodTransformTalisman) {
        // Routes are tried Heaven, Earth, Blood, Human and the first match is returned; DEMONIC
        // and SOUL are never chosen here.
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.HEAVEN,
                boneAgeYears, hasBloodTransformTalisman)) return GoldenCoreDao.HEAVEN;
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.EARTH,
                boneAgeYears, hasBloodTransformTalisman)) return GoldenCoreDao.EARTH;
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.BLOOD,
                boneAgeYears, hasBloodTransformTalisman)) return GoldenCoreDao.BLOOD;
        if (isEligibleGoldenCoreDao(state, foundationDao, GoldenCoreDao.HUMAN,
                boneAgeYears, hasBloodTransformTalisman)) return GoldenCoreDao.HUMAN;
        return GoldenCoreDao.NONE;
    }
}
