/*
 * Maps a realm, tribulation count and stage to a double, and orders records by it. Qi Refining
 * layers are interpolated linearly between anchor layers taken from QiLayerCombatEquivalence.
 * Other realms with sub-stages move a quarter of the way toward the next realm's power per stage.
 * migrate derives the rank fields of older records from their realm text.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.QiLayerCombatEquivalence;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Turns detailed cultivation state into a comparable Tianji power score.
 */
public final class TianjiCultivationRank {
    private TianjiCultivationRank() { }

    /**
     * Index 0 is layer 1 at zero tribulations, then one entry per anchor. Interpolation needs
     * anchor layers to rise strictly with the index.
     */
    private static final long[] QI_LAYERS = new long[QiLayerCombatEquivalence.anchorCount() + 1];
    private static final Realm[] QI_REALMS = new Realm[QI_LAYERS.length];
    private static final int[] QI_TRIBULATIONS = new int[QI_LAYERS.length];
    static {
        QI_LAYERS[0] = 1; QI_REALMS[0] = Realm.QI_REFINING;
        for (int i = 0; i < QiLayerCombatEquivalence.anchorCount(); i++) {
            QI_LAYERS[i + 1] = QiLayerCombatEquivalence.anchorLayer(i);
            QI_REALMS[i + 1] = QiLayerCombatEquivalence.anchorRealm(i);
            QI_TRIBULATIONS[i + 1] = QiLayerCombatEquivalence.anchorTribulations(i);
        }
    }

    public static double score(Realm realm, int tribulations, long stage) {
        if (realm == Realm.MORTAL) return 0;
        // Stages below 1 count as layer 1.
        if (realm == Realm.QI_REFINING) return qiScore(Math.max(1, stage));
        double base = TianjiObservation.power(realm, tribulations);
        if (!realm.hasSubStages()) return base;
        // TRIBULATION_TRANSCENDENCE climbs toward LOOSE_IMMORTAL at one tribulation instead of
        // toward realm.next() at zero.
        double next = realm == Realm.TRIBULATION_TRANSCENDENCE
                ? TianjiObservation.power(Realm.LOOSE_IMMORTAL, 1)
                : TianjiObservation.power(realm.next(), 0);
        // Stage is clamped to 0..3, e.g. base 100 and next 200 give 150 at stage 2, and stage 3
        // stops at 175, short of the next realm.
        return base + (next - base) * Math.max(0, Math.min(3, stage)) / 4.0;
    }

    /**
     * An exact anchor layer gets that anchor's power, and a lower layer is interpolated from the
     * previous anchor. Layers past the last anchor extend the final segment. E.g. anchors at
     * layers 1 and 10 with powers 10 and 100 give layer 4 a score of 40.
     */
    private static double qiScore(long layer) {
        for (int i = 1; i < QI_LAYERS.length; i++) {
            if (layer == QI_LAYERS[i]) return anchor(i);
            if (layer < QI_LAYERS[i]) return interpolate(layer, i);
        }
        return interpolate(layer, QI_LAYERS.length - 1);
    }
    private static double anchor(int i) { return TianjiObservation.power(QI_REALMS[i], QI_TRIBULATIONS[i]); }
    private static double interpolate(long layer, int i) {
        return anchor(i - 1) + (anchor(i) - anchor(i - 1))
                * ((double) (layer - QI_LAYERS[i - 1]) / (QI_LAYERS[i] - QI_LAYERS[i - 1]));
    }

    public static int compare(TianjiRecord a, TianjiRecord b) {
        int c = Double.compare(a.rankingScore(), b.rankingScore());
        // Equal scores are split by stage only when both records are Qi Refining. Any other tie
        // stays 0.
        if (c == 0 && a.rankRealm == Realm.QI_REFINING && b.rankRealm == Realm.QI_REFINING) {
            c = Long.compare(a.stage, b.stage);
        }
        return c;
    }

    static void migrate(TianjiRecord record) {
        Realm realm = realmFromText(record.realm, 0);
        if (realm == null) return;
        record.rankRealm = realm;
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Searches 1 to 81 tribulations for a power within 1e-8 of realmPower. If none
            // matches, rankTribulations keeps its old value.
            for (int n = 1; n <= 81; n++) {
                if (Math.abs(TianjiObservation.power(realm, n) - record.realmPower) < 1.0e-8) {
                    record.rankTribulations = n; return;
                }
            }
            return;
        }
        // Only Qi Refining non-player records whose text lacks the qi_layer key are converted, and
        // their old stage is capped at 3 to index SubStage.
        if (realm == Realm.QI_REFINING && !hasQiLayer(record.realm, 0) && !record.player) {
            // Non-player records migrate from their old display stage.
            record.stage = ProgressionState.legacyLayer(SubStage.values()[(int) Math.min(3, record.stage)]);
        }
    }

    private static Realm realmFromText(Component text, int depth) {
        // The search through siblings stops past depth 16 and treats deeper text as naming no
        // realm.
        if (depth > 16) return null;
        // A Realm translation key wins first. The loose-immortal level keys and the qingqiu key
        // map to LOOSE_IMMORTAL, and the mortal beast key maps to MORTAL. Siblings are searched
        // depth-first only after that.
        if (text.m_214077_() instanceof TranslatableContents t) {
            String key = t.m_237508_();
            for (Realm realm : Realm.values()) if (realm.translationKey().equals(key)) return realm;
            if (key.startsWith("realm.teldavo_cultivation.loose_immortal.level.")
                    || key.equals("realm.teldavo_cultivation.qingqiu_immortal_level")) return Realm.LOOSE_IMMORTAL;
            if (key.equals("beast_realm.teldavo_cultivation.mortal_beast")) return Realm.MORTAL;
        }
        for (Component sibling : text.m_7360_()) {
            Realm realm = realmFromText(sibling, depth + 1);
            if (realm != null) return realm;
        }
        return null;
    }

    /**
     * Uses the same depth-limited walk to look for the qi_layer key anywhere in the text tree.
     */
    private static boolean hasQiLayer(Component text, int depth) {
        if (depth > 16) return false;
        if (text.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("progression.teldavo_cultivation.qi_layer")) return true;
        for (Component sibling : text.m_7360_()) if (hasQiLayer(sibling, depth + 1)) return true;
        return false;
    }
}
