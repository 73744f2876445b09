/*
 * Detects element sets among the active techniques and layers set bonuses onto an already capped
 * aggregate bonus. activeResonances and apply both start from countByElement, which tallies
 * primary elements and skips null and FRAGMENT entries. Both then test the same thresholds, so the
 * list shown to players and the numbers applied follow one set of rules. apply collects
 * per-element additions, absorb and cost multipliers and a speed addition, then rebuilds the Bonus
 * only when at least one of them is not neutral.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.QiElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * 功法共鸣：按元素属性凑套装，给套装式的汇总加成（在 TechniqueStackingRules 的硬上限之后再加，
 * 算作套装特效而非单功法叠加）。纯函数、可单测。
 *
 *  同元素：2 件 +10% 该系术法；4 件 +25%
 *  五行：五个基础元素各至少 1 件 → 全系 +8%、真元吸纳 +15%、全术法消耗 -8%
 *  阴阳：ICE+FIRE → 全术法消耗 -5%
 *  风雷：LIGHTNING+WOOD → 移动 +0.1
 */
public final class TechniqueResonance {
    public static final int SAME_ELEMENT_MINOR = 2;
    public static final int SAME_ELEMENT_MAJOR = 4;
    public static final double MINOR_POWER = 0.10;
    public static final double MAJOR_EXTRA_POWER = 0.15;
    public static final double FIVE_ELEMENT_POWER = 0.08;
    public static final double FIVE_ELEMENT_ABSORB = 1.15;
    public static final double FIVE_ELEMENT_COST = 0.92;
    public static final double YIN_YANG_COST = 0.95;
    public static final double WIND_THUNDER_SPEED = 0.10;

    /**
     * Elements that can form same-element sets; an element outside this array never earns the two-
     * or four-piece bonus.
     */
    private static final QiElement[] SET_ELEMENTS = {
            QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE,
            QiElement.EARTH, QiElement.ICE, QiElement.LIGHTNING
    };
    private static final QiElement[] FIVE_ELEMENTS = {
            QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH
    };

    /**
     * One triggered set, used for display. element is set only for same-element entries, and
     * pieces is the count behind it, or a fixed 5 or 2 for the combination sets.
     */
    public record ActiveResonance(String id, QiElement element, int pieces) {
        public Component displayName() {
            // Same-element keys receive the element's display name as a format argument, so one
            // translation covers every element.
            if (element != null) {
                return Component.m_237110_("resonance.teldavo_cultivation." + id, element.displayName());
            }
            return Component.m_237115_("resonance.teldavo_cultivation." + id);
        }

        public Component description() {
            return Component.m_237115_("resonance.teldavo_cultivation." + id + ".desc");
        }
    }

    private TechniqueResonance() {
    }

    /**
     * Each occurrence counts, so the same technique listed twice yields 2 for its element. An
     * element with no technique is absent from the map rather than mapped to 0.
     */
    private static Map<QiElement, Integer> countByElement(List<Technique> active) {
        Map<QiElement, Integer> counts = new EnumMap<>(QiElement.class);
        if (active == null) {
            return counts;
        }
        for (Technique t : active) {
            if (t == null || t == Technique.FRAGMENT) {
                continue;
            }
            counts.merge(t.primaryElement(), 1, Integer::sum);
        }
        return counts;
    }

    /** 给定激活功法表，返回生效的共鸣列表（纯函数，供 UI 提示）。 */
    public static List<ActiveResonance> activeResonances(List<Technique> active) {
        Map<QiElement, Integer> c = countByElement(active);
        List<ActiveResonance> result = new ArrayList<>();
        for (QiElement e : SET_ELEMENTS) {
            int n = c.getOrDefault(e, 0);
            // Major is checked first so each element reports a single entry; 5 FIRE pieces list
            // only same_element_major, while apply still adds both tiers.
            if (n >= SAME_ELEMENT_MAJOR) {
                result.add(new ActiveResonance("same_element_major", e, n));
            } else if (n >= SAME_ELEMENT_MINOR) {
                result.add(new ActiveResonance("same_element_minor", e, n));
            }
        }
        // The five-element set needs at least one piece of each listed element, and the first
        // missing one ends the check early.
        boolean five = true;
        for (QiElement e : FIVE_ELEMENTS) {
            if (c.getOrDefault(e, 0) <= 0) {
                five = false;
                break;
            }
        }
        if (five) {
            result.add(new ActiveResonance("five_elements", null, 5));
        }
        if (c.getOrDefault(QiElement.ICE, 0) > 0 && c.getOrDefault(QiElement.FIRE, 0) > 0) {
            result.add(new ActiveResonance("yin_yang", null, 2));
        }
        if (c.getOrDefault(QiElement.LIGHTNING, 0) > 0 && c.getOrDefault(QiElement.WOOD, 0) > 0) {
            result.add(new ActiveResonance("wind_thunder", null, 2));
        }
        return result;
    }

    /** 把共鸣加成叠到汇总 Bonus 上（在硬上限之后），无共鸣时原样返回。 */
    public static Technique.Bonus apply(Technique.Bonus aggregated, List<Technique> active) {
        // An empty tally means nothing can qualify, so the input is returned as the same instance.
        Map<QiElement, Integer> c = countByElement(active);
        if (c.isEmpty()) {
            return aggregated;
        }
        // Indexed by ordinal so every QiElement has a slot, including elements the set array
        // leaves out.
        double[] elementAdd = new double[QiElement.values().length];
        double absorbMult = 1.0;
        double costMult = 1.0;
        double moveSpeedAdd = 0.0;

        for (QiElement e : SET_ELEMENTS) {
            int n = c.getOrDefault(e, 0);
            // The tiers stack additively: 4 pieces add 0.10 and then 0.15, giving 0.25.
            if (n >= SAME_ELEMENT_MINOR) {
                elementAdd[e.ordinal()] += MINOR_POWER;
            }
            if (n >= SAME_ELEMENT_MAJOR) {
                elementAdd[e.ordinal()] += MAJOR_EXTRA_POWER;
            }
        }

        boolean five = true;
        for (QiElement e : FIVE_ELEMENTS) {
            if (c.getOrDefault(e, 0) <= 0) {
                five = false;
                break;
            }
        }
        if (five) {
            // The five-element bonus goes to every element, so with 4 FIRE pieces a fire
            // multiplier of 1.2 ends at 1.2 + 0.25 + 0.08 = 1.53.
            for (QiElement e : QiElement.values()) {
                elementAdd[e.ordinal()] += FIVE_ELEMENT_POWER;
            }
            absorbMult *= FIVE_ELEMENT_ABSORB;
            costMult *= FIVE_ELEMENT_COST;
        }

        // Cost multipliers compound: five elements plus ice and fire give 0.92 × 0.95 = 0.874.
        if (c.getOrDefault(QiElement.ICE, 0) > 0 && c.getOrDefault(QiElement.FIRE, 0) > 0) {
            costMult *= YIN_YANG_COST;
        }
        if (c.getOrDefault(QiElement.LIGHTNING, 0) > 0 && c.getOrDefault(QiElement.WOOD, 0) > 0) {
            moveSpeedAdd += WIND_THUNDER_SPEED;
        }

        // The counts can be non-empty with no set triggered, such as a single METAL piece; then
        // the original bonus is returned instead of an equal copy.
        boolean noop = absorbMult == 1.0 && costMult == 1.0 && moveSpeedAdd == 0.0;
        if (noop) {
            for (double v : elementAdd) {
                if (v != 0.0) {
                    noop = false;
                    break;
                }
            }
        }
        if (noop) {
            return aggregated;
        }

        // Every other field is copied unchanged. The qi cost keeps the stacking floor, so 0.55 ×
        // 0.874 ≈ 0.48 is raised to 0.50.
        Technique.Bonus.Builder out = Technique.Bonus.builder()
                .attack(aggregated.attack).defense(aggregated.defense).critRate(aggregated.critRate)
                .maxHp(aggregated.maxHp).qiAbsorbRange(aggregated.qiAbsorbRange)
                .autoRegenPerMinute(aggregated.autoRegenPerMinute).undeadBonusDamage(aggregated.undeadBonusDamage)
                .qiAbsorbMult(aggregated.qiAbsorbMult * absorbMult).moveSpeed(aggregated.moveSpeed + moveSpeedAdd)
                .fallDamageReduce(aggregated.fallDamageReduce).alchemyTierUpChance(aggregated.alchemyTierUpChance)
                .refiningTierUpChance(aggregated.refiningTierUpChance).woodSpellCostMult(aggregated.woodSpellCostMult)
                .maxQiMult(aggregated.maxQiMult)
                .qiCostMult(Math.max(TechniqueStackingRules.FLOOR_QI_COST, aggregated.qiCostMult * costMult))
                .nightVision(aggregated.nightVision).waterBreathing(aggregated.waterBreathing)
                .fireResistance(aggregated.fireResistance).knockbackResist(aggregated.knockbackResist)
                .blockAllPotions(aggregated.blockAllPotions).fireImmune(aggregated.fireImmune)
                .qiCostHalve(aggregated.qiCostHalve).woodSpellCostHalve(aggregated.woodSpellCostHalve)
                .photosynthesis(aggregated.photosynthesis).forestShelter(aggregated.forestShelter)
                .damageHalve(aggregated.damageHalve);
        for (QiElement e : QiElement.values()) {
            // Spell multipliers gain the additions rather than being scaled by them.
            out.elementSpellMult(e, aggregated.spellMultFor(e) + elementAdd[e.ordinal()]);
        }
        return out.build();
    }
}
