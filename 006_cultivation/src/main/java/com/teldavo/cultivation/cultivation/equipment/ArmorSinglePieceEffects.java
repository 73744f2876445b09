/*
 * Computes bonuses that a set grants from as little as one worn piece, apart from the multi-piece
 * thresholds. Each bonus is a per-set base percent times ArmorSetBonusScaling's tier multiplier
 * and the loadout's refinement power. The hooks here apply it to spell Qi cost, outgoing and
 * incoming damage, and a Qi restoration per call of tickSecond.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ArmorSinglePieceEffects {
    private ArmorSinglePieceEffects() {}

    public static double percent(EquipmentSet set, ItemTier tier) {
        // Base percent is 0.25 for Origin Returning, 1 for Four Symbols and Taisu, and 2 for every
        // other set.
        double base = switch (set) { case ORIGIN_RETURNING -> 0.25; case FOUR_SYMBOLS, TAISU -> 1; default -> 2; };
        return base * ArmorSetBonusScaling.tierMultiplier(tier);
    }

    public static double worn(LivingEntity owner, EquipmentSet set) {
        // Gives 0 when the owner may not use ordinary equipment or wears no piece. More pieces do
        // not raise the value; for example, 2 × tier multiplier 1.25 × refinement 1.0 = 2.5
        // percent.
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) return 0.0D;
        EquipmentSetService.SetLoadout load = EquipmentSetService.setLoadout(owner, set);
        return load.pieceCount() < 1 ? 0.0D
                : percent(set, load.lowestTier()) * load.refinementPower();
    }

    /**
     * Applies each worn set's single-piece Qi cost reduction that matches the spell, one after another.
     */
    public static long cost(LivingEntity owner, Spell spell, long cost) {
        cost = reduce(cost, worn(owner, EquipmentSet.TAIXUAN));
        if (spell.element() == SpellElement.FIRE || spell.element() == SpellElement.WOOD_FIRE) cost = reduce(cost, worn(owner, EquipmentSet.LIHUO));
        if (spell.element() == SpellElement.WATER) cost = reduce(cost, worn(owner, EquipmentSet.CANGMING));
        if (spell.element() == SpellElement.LIGHTNING) cost = reduce(cost, worn(owner, EquipmentSet.MAOSHAN));
        if (spell.isEscapeTechnique()) cost = reduce(cost, worn(owner, EquipmentSet.TIANJI));
        if (AdvancedArmorSetEffectService.isBeastArt(spell)) cost = reduce(cost, worn(owner, EquipmentSet.LINGHU));
        if (spell.isSwordSpell()) cost = reduce(cost, LingyunSetEffects.value(owner, 1));
        return cost;
    }

    private static long reduce(long cost, double percent) {
        // The percent is capped at 75, the reduction floored and the result kept at least 1, while
        // zero or negative cost passes through. Example: 100 at 2 percent gives 98, and a second 2
        // percent takes floor(1.96) = 1, giving 97.
        return cost <= 0 ? cost : Math.max(1L, cost - (long) Math.floor(cost * Math.min(75.0D, percent) / 100.0D));
    }

    public static float outgoing(LivingEntity owner, DamageSource source, float damage) {
        // Body-art damage is returned untouched before the other checks. Mod spells get the Shihun
        // bonus. Otherwise, when the source's m_7640_ is the owner, the Xuesha bonus and
        // LingyunSetEffects.value(owner, 3) are added together.
        if (SpellDamageSourceHelper.isBodyArt(source)) return damage;
        if (SpellDamageSourceHelper.isModSpell(source)) return damage * (float) (1 + worn(owner, EquipmentSet.SHIHUN) / 100);
        if (source.m_7640_() == owner) return damage * (float) (1 + (worn(owner, EquipmentSet.XUESHA) + LingyunSetEffects.value(owner, 3)) / 100);
        return damage;
    }

    public static float incoming(LivingEntity owner, float damage) {
        // The two reductions multiply rather than add, each capped at 75 percent: 1 percent each
        // leaves 0.99 × 0.99 = 0.9801 of the damage.
        return damage * (float) ((1 - Math.min(0.75D, worn(owner, EquipmentSet.FOUR_SYMBOLS) / 100))
                * (1 - Math.min(0.75D, worn(owner, EquipmentSet.TAISU) / 100)));
    }

    public static void tickSecond(LivingEntity owner) {
        // Wound tending runs first regardless of the percent. Qi is then restored as floor(maxQi ×
        // pct / 100), at least 1 whenever the summed percent is positive.
        QingcenSetEffects.tendWounds(owner);
        double pct = worn(owner, EquipmentSet.ORIGIN_RETURNING) + LingyunSetEffects.value(owner, 2)
                + FumoSetEffects.value(owner, 2);
        if (pct > 0) EquipmentQiRestorationHelper.restore(owner, Math.max(1L,
                (long) Math.floor(EquipmentQiRestorationHelper.maxQi(owner) * pct / 100)));
    }
}
