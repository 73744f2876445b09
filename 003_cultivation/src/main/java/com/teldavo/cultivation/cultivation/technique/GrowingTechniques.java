/*
 * Maps each Technique to its growing strategy, if it has one, in a table filled once by the static
 * block. of() returns null for ordinary techniques. playerTier and npcBonus then fall back to the
 * technique's own fixed tier() or bonus(). A growing tier applies to a player only when that
 * player has learned the technique.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 成长型功法注册表：把「这是不是成长型」「它的当前品阶」「它给的加成」收口到
 * 一处查询。
 *
 * <p>登记新的成长型功法：写一个 {@link GrowingTechnique} 实现（参考
 * {@link EternalQiTechnique} / {@link NatalSwordTechnique}），在 {@link #TABLE}
 * 加一行。</p>
 */
public final class GrowingTechniques {

    /**
     * Keyed by the Technique enum. Only the two entries put in the static block exist, so every
     * other technique counts as not growing.
     */
    private static final Map<Technique, GrowingTechnique> TABLE = new EnumMap<>(Technique.class);

    static {
        // Adapter that passes each call on to EternalQiTechnique. NPC tier comes from the Qi layer
        // alone; realm and tribulations are ignored.
        TABLE.put(Technique.ETERNAL_QI_REFINING, new GrowingTechnique() {
            @Override
            public ItemTier tier(CultivationData data) {
                return EternalQiTechnique.tier(data);
            }

            @Override
            public ItemTier npcTier(Realm realm, long qiLayer, int tribulations) {
                return NaturalCultivatorRolls.qiTier(qiLayer);
            }

            @Override
            public Technique.Bonus bonus(ItemTier tier) {
                return EternalQiTechnique.bonus(tier);
            }
        });
        // The natal sword art supplies its own ready-made strategy instance.
        TABLE.put(Technique.NATAL_SWORD_ART, NatalSwordTechnique.GROWING);
    }

    private GrowingTechniques() {}

    /** 该功法的成长策略；普通功法（及 null）为 {@code null}。 */
    @Nullable
    public static GrowingTechnique of(@Nullable Technique technique) {
        // A null technique returns null without touching the table.
        return technique == null ? null : TABLE.get(technique);
    }

    public static boolean isGrowing(@Nullable Technique technique) {
        return of(technique) != null;
    }

    /**
     * 玩家当前生效品阶：成长型且本人已学 → 成长品阶；否则功法自身品阶。
     */
    public static ItemTier playerTier(Technique technique, @Nullable CultivationData data) {
        GrowingTechnique growing = of(technique);
        // All three conditions must hold. A growing technique the player has not learned, or null
        // data, gets the technique's fixed tier instead.
        if (growing != null && data != null && data.getLearnedTechniques().contains(technique.id())) {
            return growing.tier(data);
        }
        return technique.tier();
    }

    /**
     * NPC 加成：成长型按 NPC 品阶取加成；普通功法走静态 bonus。
     */
    public static Technique.Bonus npcBonus(Technique technique, @Nullable Realm realm,
                                           long qiLayer, int tribulations) {
        GrowingTechnique growing = of(technique);
        // Ordinary techniques ignore realm, layer and tribulations and return the fixed bonus.
        if (growing == null) {
            return technique.bonus();
        }
        // realm may be null here. The natal sword strategy maps null to LOW.
        return growing.bonus(growing.npcTier(realm, qiLayer, tribulations));
    }
}
