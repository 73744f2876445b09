/*
 * Rolls random biographies for naturally rolled cultivators: a realm from fixed weights, a
 * sub-stage, a qi layer for Qi Refining and a tribulation count for Loose Immortals. Profile packs
 * these up and writes them as forced spawn keys.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/** Weighted naturally rolled cultivator biographies. */
public final class NaturalCultivatorRolls {
    /**
     * Top of the last tribulation band: 55 plus at most 26 gives 81.
     */
    public static final int MAX_TRIBULATIONS = 81;
    /**
     * Weight for each Realm.values() index. Index 0 has weight 0, so that realm is never rolled,
     * and the weights sum to the 996 used in realm.
     */
    private static final int[] WEIGHTS = {0, 500, 250, 125, 60, 30, 15, 8, 4, 2, 1, 1};

    private NaturalCultivatorRolls() {}

    public record Profile(Realm realm, SubStage stage, int qiLayer, int tribulations) {
        /**
         * For Qi Refining, the given stage is replaced by one derived from qiLayer: 1–3 EARLY, 4–6
         * MIDDLE, 7–9 LATE and 10 or more PEAK, so layer 5 gives MIDDLE. Other realms keep the
         * stage they are given.
         */
        public Profile {
            if (realm == Realm.QI_REFINING)
                stage = qiLayer <= 3 ? SubStage.EARLY : qiLayer <= 6 ? SubStage.MIDDLE
                        : qiLayer <= 9 ? SubStage.LATE : SubStage.PEAK;
        }

        public void writeSpawnTag(CompoundTag tag) {
            tag.m_128359_("forcedRealmId", realm.id());
            tag.m_128359_("forcedSubStageId", stage.id());
            tag.m_128405_("forcedQiLayer", qiLayer);
            tag.m_128405_("forcedLooseImmortalTribulations", tribulations);
        }
    }

    /** Below 14 → tier index 0, 14+ → 1, 50+ → 2, 100+ → 3, 1000+ → 4. */
    public static ItemTier qiTier(long qiLayer) {
        ItemTier[] tiers = ItemTier.values();
        // The thresholds line up with qiLayer's bands, so the common rolls of 1–13 always give
        // index 0.
        return tiers[qiLayer >= 1000 ? 4 : qiLayer >= 100 ? 3 : qiLayer >= 50 ? 2
                : qiLayer >= 14 ? 1 : 0];
    }

    public static Realm realm(RandomSource random) {
        int total = 996;
        // Subtracts each weight in turn from the pick: a pick of 700 drops to 200 after index 1,
        // then goes negative at index 2, giving Realm.values()[2].
        int pick = random.m_188503_(total);
        for (int i = 1; i < WEIGHTS.length; i++) {
            pick -= WEIGHTS[i];
            if (pick < 0) return Realm.values()[i];
        }
        return Realm.LOOSE_IMMORTAL;
    }

    public static int tribulations(RandomSource random) {
        // 80% of rolls give 1–9, 15% give 10–27, 4% give 28–54 and 1% give 55–81.
        int band = random.m_188503_(100);
        if (band < 80) return 1 + random.m_188503_(9);
        if (band < 95) return 10 + random.m_188503_(18);
        if (band < 99) return 28 + random.m_188503_(27);
        return 55 + random.m_188503_(27);
    }

    public static int qiLayer(RandomSource random) {
        // Nine rolls in ten give 1–13; the rest split 70/20/9/1 into 14–49, 50–99, 100–999 and
        // 1000–2000.
        if (random.m_188503_(10) != 0) return 1 + random.m_188503_(13);
        int band = random.m_188503_(100);
        if (band < 70) return 14 + random.m_188503_(36);
        if (band < 90) return 50 + random.m_188503_(50);
        if (band < 99) return 100 + random.m_188503_(900);
        return 1000 + random.m_188503_(1001);
    }

    public static Profile roll(RandomSource random) {
        // Arguments are evaluated left to right, so the draws come in the order realm, stage, qi
        // layer, tribulations. Realms other than Qi Refining get layer 1, and only Loose Immortals
        // get tribulations.
        Realm realm = realm(random);
        return new Profile(realm, SubStage.values()[random.m_188503_(4)],
                realm == Realm.QI_REFINING ? qiLayer(random) : 1,
                realm == Realm.LOOSE_IMMORTAL ? tribulations(random) : 0);
    }
}
