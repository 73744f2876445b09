package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.qinglong.QinglongGifts;

/**
 * Lifespan rules for a cultivator's data. The cap is the realm's base lifespan (a mortal's own
 * rolled lifespan while still mortal) times the race multiplier (human 1, half-demon 2, demon 5),
 * raised by half for the Qinglong bloodline, plus the foundation and golden core dao years (once
 * their realm is reached), the blood-essence years and the longevity-pill years, minus one year per ordinary death, minus
 * the years spent in the world. Examples: a human Loose Immortal with no dao has 60,000; the
 * Human route gives 120 / 180 / 410 / 710 from Qi Refining to Nascent Soul.
 */
public final class LifespanHelper {
    private LifespanHelper() {
    }

    /** The maximum age in years this data may reach. Never below 0. */
    public static int lifespanCap(CultivationData data) {
        if (data == null) return 0;
        Realm realm = data.getRealm() == null ? Realm.MORTAL : data.getRealm();
        long base = realm == Realm.MORTAL && data.getMortalLifespan() > 0
                ? data.getMortalLifespan() : realm.baseLifespan();
        base = Math.max(1, base) * RaceBonusHelper.lifespanMultiplier(data.getRace());
        base = QinglongGifts.naturalLifespan(base, data.getBloodline());
        // A dao's years count once its realm is reached (a Qi Refining cultivator holding a
        // chosen foundation still has the plain 120).
        if (realm.majorRank() >= Realm.FOUNDATION_BUILDING.majorRank()) {
            base += data.getFoundationDao().lifespanBonus();
        }
        if (realm.majorRank() >= Realm.GOLDEN_CORE.majorRank()) {
            base += data.getGoldenCoreDao().lifespanBonus();
        }
        base += data.getEssenceLifespanBonus();
        // Longevity pills add their years flat, after the race multiplier.
        base += LifespanPillRules.longevityBonusYears(data);
        base -= data.getDeathLifespanPenalty();
        return data.worldCultivation().remainingCap(base);
    }

    /** The bone age shown to players: whole years, rounded down, never negative. */
    public static int displayBoneAge(CultivationData data) {
        if (data == null) return 0;
        double age = data.getBoneAge();
        if (!Double.isFinite(age) || age <= 0.0D) return 0;
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(age));
    }

    /** True once the bone age has reached the lifespan cap. */
    public static boolean isExhausted(CultivationData data) {
        return data != null && data.getBoneAge() >= lifespanCap(data);
    }

    /** True for the immortal realms, whose lifespan no longer runs out in practice. */
    public static boolean isNearImmortal(CultivationData data) {
        if (data == null || data.getRealm() == null) return false;
        Realm realm = data.getRealm();
        return realm == Realm.LOOSE_IMMORTAL || realm == Realm.TRUE_IMMORTAL || realm.isExtendedImmortal();
    }

    /** An ordinary death costs one year of lifespan (no demotion); returns the new cap. */
    public static int applyOrdinaryDeathPenalty(CultivationData data) {
        data.setDeathLifespanPenalty(data.getDeathLifespanPenalty() + 1);
        return lifespanCap(data);
    }
}
