/*
 * Maps each growable technique to a GrowingTechnique strategy and routes tier, bonus, NPC and
 * editor queries through it. Eternal Qi Refining's strategy is assembled here from
 * EternalQiTechnique's static methods; the other three entries come from their own classes.
 * Techniques absent from the table fall back to their fixed tier and bonus. The EnumMap is filled
 * once in the static initializer and only read afterwards.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class GrowingTechniques {
    private static final Map<Technique, GrowingTechnique> TABLE = new EnumMap<>(Technique.class);

    static {
        TABLE.put(Technique.ETERNAL_QI_REFINING, new GrowingTechnique() {
            @Override public ItemTier tier(CultivationData data) { return EternalQiTechnique.tier(data); }
            // The NPC tier ignores realm and tribulations and treats the layer as the highest
            // layer, capped at index 4 like the player tier.
            @Override public ItemTier npcTier(Realm realm, long layer, int tribulations) {
                return ItemTier.values()[Math.min(4, EternalQiTechnique.rank(layer))];
            }
            @Override public Technique.Bonus bonus(ItemTier tier) { return EternalQiTechnique.bonus(tier); }
            @Override public Technique.Bonus bonus(CultivationData data) { return EternalQiTechnique.effectiveBonus(data); }
            // An NPC's layer serves as both highest and active layer, but the active growth only
            // counts in Qi Refining.
            @Override public Technique.Bonus npcBonus(Realm realm, long layer, int tribulations) {
                return EternalQiTechnique.effectiveBonus(layer, realm == Realm.QI_REFINING ? layer : 0L);
            }
        });
        TABLE.put(Technique.NATAL_SWORD_ART, NatalSwordTechnique.GROWING);
        TABLE.put(Technique.HANTIAN_MARTIAL_CANON, HantianTechnique.GROWING);
        TABLE.put(Technique.TAIXUAN_EXTINCTION, TaixuanTechnique.GROWING);
    }

    private GrowingTechniques() {}

    /**
     * A null technique and a technique missing from the table both yield null.
     */
    public static @Nullable GrowingTechnique of(@Nullable Technique technique) {
        return technique == null ? null : TABLE.get(technique);
    }

    public static boolean isGrowing(@Nullable Technique technique) {
        return of(technique) != null;
    }

    /**
     * Natal Sword Art is capped at rank 4 in the editor; every other technique allows 0..6.
     */
    public static int maxEditableRank(Technique technique) {
        return technique == Technique.NATAL_SWORD_ART ? 4 : 6;
    }

    public static void setLearnedRank(CultivationData data, Technique technique, int rank) {
        // Non-growing or unlearned techniques and out-of-range ranks are ignored without error.
        // This also keeps the rank a valid index into each class's threshold table.
        if (!isGrowing(technique) || !data.getLearnedTechniques().contains(technique.id())
                || rank < 0 || rank > maxEditableRank(technique)) return;
        switch (technique) {
            case ETERNAL_QI_REFINING -> EternalQiTechnique.setRankForEditor(data, rank);
            case NATAL_SWORD_ART -> NatalSwordTechnique.setRankForEditor(data, rank);
            case HANTIAN_MARTIAL_CANON -> HantianTechnique.setRankForEditor(data, rank);
            case TAIXUAN_EXTINCTION -> TaixuanTechnique.setRankForEditor(data, rank);
            // Reached only by a table member that has no case in this switch.
            default -> throw new IllegalStateException(technique.id());
        }
        data.invalidateTechniqueBonusCache();
    }

    public static ItemTier playerTier(Technique technique, @Nullable CultivationData data) {
        GrowingTechnique growing = of(technique);
        // Unlearned or non-growing techniques report their fixed base tier, so growth shows only
        // once the technique is learned.
        if (growing == null || data == null || !data.getLearnedTechniques().contains(technique.id())) {
            return technique.tier();
        }
        return growing.tier(data);
    }

    /**
     * A rank above 4 means one of the top two ranks. Taixuan takes its grade from the realm,
     * Eternal Qi from the layer, and the rest from their fixed grade.
     */
    public static boolean npcHonghuang(Technique technique, Realm realm, long qiLayer) {
        return technique == Technique.TAIXUAN_EXTINCTION ? TaixuanTechnique.npcGrade(realm).rank() > 4
                : technique == Technique.ETERNAL_QI_REFINING
                ? EternalQiTechnique.rank(qiLayer) > 4
                : technique.grade().rank() > 4;
    }

    public static Technique.Bonus npcBonus(Technique technique, @Nullable Realm realm,
                                           long qiLayer, int tribulations) {
        GrowingTechnique growing = of(technique);
        // Non-growing techniques use their fixed bonus; realm may be null and is passed through to
        // the strategy unchanged.
        return growing == null ? technique.bonus() : growing.npcBonus(realm, qiLayer, tribulations);
    }
}
