/*
 * Declares the tier, element, spell-bonus and base-damage contract for tiered weapons. Each
 * stack-taking overload runs the matching base value through RefinementData, so a stack's
 * refinement raises the number without changing the item.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import net.minecraft.world.item.ItemStack;

/**
 * 修仙品阶武器通用接口。统一暴露品阶、法术元素、法术加成与攻击伤害，
 * 并提供按炼化数据缩放后的数值。
 */
public interface TieredWeapon extends TreasureEquipment {

    /** 品阶。 */
    ItemTier tier();

    /** 装备品阶，取自武器品阶。 */
    @Override
    default ItemTier equipmentTier() {
        return tier();
    }

    /** 法术元素。 */
    QiElement element();

    /** 法术元素加成百分比。 */
    int spellBonusPct();

    /** 装备的基础攻击伤害（不含炼化加成）。 */
    double equipmentAttackDamage();

    /**
     * The base reduction depends only on the tier; the stack overload then scales it.
     */
    default int spellQiCostReductionPct() {
        return ArtifactTierScaling.matureSpellQiReduction(tier());
    }

    default int spellBonusPct(ItemStack stack) {
        return RefinementData.scaledInt(stack, spellBonusPct());
    }

    /** 法术耗气减免，封顶 95%。 */
    default int spellQiCostReductionPct(ItemStack stack) {
        // The cap is applied after refinement scaling, so a scaled value of 120 comes out as 95.
        return Math.min(95, RefinementData.scaledInt(stack, spellQiCostReductionPct()));
    }

    /** 计入炼化数据后的攻击伤害。 */
    default double equipmentAttackDamage(ItemStack stack) {
        // Uses attackValue instead of scaledInt, so the damage stays a double.
        return RefinementData.attackValue(stack, equipmentAttackDamage());
    }

    /** 是否为剑类武器。 */
    default boolean isSwordWeapon() {
        return false;
    }
}
