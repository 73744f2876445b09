/*
 * Works out the Eternal Qi technique's growing tier from the highest Qi Refining layer stored in
 * progression(). It maps that tier to Qi and defense bonuses, grants the spells for each tier
 * reached, and writes tooltip lines. refresh stores the current layer whenever the player is in
 * the Qi Refining realm, and tier() reads only the stored highest layer. So the tier depends on
 * what refresh has recorded, not on the live layer.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * 永恒炼气术 — 练气成长型功法。品阶取自曾达到的最高练气层数
 * （{@code progression().highestQiLayer()}）；练气 14 / 50 / 100 / 1000 层
 * 各跨一阶，并按阶补齐对应神通。
 */
public final class EternalQiTechnique {

    private EternalQiTechnique() {}

    /** 品阶：按曾达到的最高练气层数。 */
    public static ItemTier tier(CultivationData data) {
        // Thresholds are checked from the top down, so the first match is the highest tier
        // reached. For example, 120 layers fails 1000 but passes 100, giving SUPREME, and 13
        // layers falls through to LOW.
        long layers = data.progression().highestQiLayer();
        if (layers >= 1000L) return ItemTier.IMMORTAL;
        if (layers >= 100L) return ItemTier.SUPREME;
        if (layers >= 50L) return ItemTier.HIGH;
        if (layers >= 14L) return ItemTier.MID;
        return ItemTier.LOW;
    }

    /** 随品阶成长的吸纳/上限/灵力消耗加成与防御。 */
    public static Technique.Bonus bonus(ItemTier tier) {
        // Each array is indexed by the tier ordinal. For example, ordinal 2 (50 layers, per
        // refresh) gives 1.40 absorb, 1.35 max Qi, 0.90 cost and 4 defense. A cost below 1.00
        // lowers the Qi spent.
        int i = tier.ordinal();
        double[] absorb = {1.10, 1.25, 1.40, 1.60, 2.00};
        double[] max = {1.10, 1.20, 1.35, 1.50, 2.00};
        double[] cost = {1.00, 0.95, 0.90, 0.85, 0.75};
        int[] guard = {1, 2, 4, 6, 10};
        return Technique.Bonus.builder()
                .qiAbsorbMult(absorb[i])
                .maxQiMult(max[i])
                .qiCostMult(cost[i])
                .defense(guard[i])
                .build();
    }

    /** 刷新：记录练气层数，已学本功法时按品阶补齐神通。 */
    public static void refresh(CultivationData data) {
        // 练气境时记录当前层数。
        if (data.getRealm() == Realm.QI_REFINING) {
            // The layer is stored even if the technique is not learned, because this runs before
            // the learned check. Outside Qi Refining the stored value is left as it is.
            data.progression().recordQiLayer(data.getQiLayer());
        }
        // If the technique is not learned, the method returns here, so no spells are granted and
        // the bonus cache is not invalidated.
        if (!data.getLearnedTechniques().contains(Technique.ETERNAL_QI_REFINING.id())) return;
        int i = tier(data).ordinal();
        // Grants add up: every refresh issues every spell up to the current tier again, not just
        // the newest one.
        if (i >= 1) data.learnSpell(Spell.SWORD_FLIGHT);                              // 练气 14 层
        if (i >= 2) {
            data.learnSpell(Spell.PERSONAL_SPIRIT_SHIELD);                            // 练气 50 层
            data.learnSpell(Spell.VOID_STEP);
        }
        if (i >= 3) data.learnSpell(Spell.QI_FLIGHT);                                 // 练气 100 层
        if (i >= 4) data.learnSpell(Spell.DHARMA_BODY_MANIFESTATION);                 // 练气 1000 层
        data.invalidateTechniqueBonusCache();
    }

    /** tooltip：当前加成、曾达最高练气层数与里程碑。 */
    public static void appendTooltip(List<Component> lines, CultivationData data) {
        ItemTier tier = tier(data);
        Technique.Bonus b = bonus(tier);
        // The gold line shows the same bonus values used in play: absorb, max Qi, cost and
        // defense, in that order.
        lines.add(Component.m_237110_(
                "progression.teldavo_cultivation.mastery.bonuses",
                b.qiAbsorbMult, b.maxQiMult, b.qiCostMult, b.defense
        ).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_(
                "progression.teldavo_cultivation.mastery.retained",
                data.progression().highestQiLayer()
        ).m_130940_(ChatFormatting.GRAY));
        // The milestones line takes no arguments.
        lines.add(Component.m_237115_(
                "progression.teldavo_cultivation.mastery.milestones"
        ).m_130940_(ChatFormatting.AQUA));
    }
}
