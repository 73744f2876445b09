/*
 * Adjusts Qi amounts for elemental resonance and armor sets, and writes restored Qi to players or
 * wandering cultivators. Each apply method returns its input unchanged unless the entity passes
 * EquipmentOwnerRules and has the matching resonance or set loadout; the scale helpers hold the
 * integer math. restore runs the wood bonus and adds the result to current Qi. It syncs only when
 * Qi actually changed, then fires the wood resonance effect only if more was restored than the
 * base alone would have given. Additions saturate at Long.MAX_VALUE instead of overflowing.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class EquipmentQiRestorationHelper {
    private EquipmentQiRestorationHelper() {
    }

    /** 木元素共鸣：灵力恢复额外追加 15%，仅正向恢复生效。 */
    public static long applyWoodRecoveryBonus(LivingEntity recipient, long baseAmount) {
        // Non-positive input returns 0, so a negative base can never drain Qi through restore.
        if (baseAmount <= 0L) {
            return 0L;
        }
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(recipient)
                || !EquipmentSetService.hasElementalResonance(recipient, QiElement.WOOD)) {
            return baseAmount;
        }
        return scaleWoodRecovery(baseAmount);
    }

    /** Exact floor integer form of the 15% augment: base + base * 15 / 100. */
    public static long scaleWoodRecovery(long baseAmount) {
        if (baseAmount <= 0L) {
            return 0L;
        }
        // Computes base*15/100 as base*3/20 by splitting base into base/20 and base%20, so no
        // full-size multiply can overflow. For example, 47 gives 2*3 + (7*3)/20 = 6 + 1 = 7, the
        // floor of 7.05, and the method returns 54.
        long quotient = baseAmount / 20L;
        long remainder = baseAmount % 20L;
        long exactFloorBonus = quotient * 3L + (remainder * 3L) / 20L;
        return saturatingAdd(baseAmount, exactFloorBonus);
    }

    /** 水元素共鸣：灵力消耗 -10%，保留至少 1 点正消耗。 */
    public static long applyWaterCostReduction(LivingEntity payer, long baseCost) {
        if (baseCost <= 0L) {
            return 0L;
        }
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(payer)
                || !EquipmentSetService.hasElementalResonance(payer, QiElement.WATER)) {
            return baseCost;
        }
        return scaleWaterCost(baseCost);
    }

    public static long scaleWaterCost(long baseCost) {
        if (baseCost <= 0L) {
            return 0L;
        }
        // Integer division cuts 10% rounded down. For example, 25 gives 25 - 2 = 23, while 9 gives
        // 9 - 0 = 9, so costs under 10 are unchanged.
        return Math.max(1L, baseCost - baseCost / 10L);
    }

    /**
     * Apply the set spell-cost reductions to a spell cast, one after another:
     * <ul>
     *   <li>太虚套装: {@code spellCostPercent} (all spells).</li>
     *   <li>茅山套装: {@code lightningCostPercent} (lightning-element only).</li>
     *   <li>离火套装: {@code fireCostPercent} (fire / wood-fire spells).</li>
     * </ul>
     */
    public static long applySetSpellCostReductions(
            LivingEntity payer, com.teldavo.cultivation.cultivation.spell.Spell spell, long baseCost) {
        // Unlike the other cost helpers, a non-positive cost is returned as it is here rather than
        // as 0.
        if (baseCost <= 0L) {
            return baseCost;
        }
        if (spell == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(payer)) {
            return baseCost;
        }
        long cost = baseCost;

        // 太虚套装: all-spell reduction.
        EquipmentSetService.SetLoadout taixuan = EquipmentSetService.setLoadout(payer, EquipmentSet.TAIXUAN);
        // Reductions compound, each cutting what the previous one left. A 10% TAIXUAN cut then a
        // 20% LIHUO cut on 100 gives 90, then 72, not 70.
        double taixuanPct = ArmorSetBonusScaling.taixuan(taixuan.lowestTier(), taixuan.pieceCount())
                .spellCostPercent();
        if (taixuanPct > 0.0) {
            cost = reduceByPercent(cost, taixuanPct);
        }

        // The lightning and fire branches test different elements, so at most one of them applies
        // to a given spell, on top of TAIXUAN.
        SpellElement element = spell.element();
        // 茅山套装: lightning-element spells.
        if (element == SpellElement.LIGHTNING) {
            EquipmentSetService.SetLoadout maoshan = EquipmentSetService.setLoadout(payer, EquipmentSet.MAOSHAN);
            double pct = ArmorSetBonusScaling.maoshan(maoshan.lowestTier(), maoshan.pieceCount())
                    .lightningCostPercent();
            if (pct > 0.0) cost = reduceByPercent(cost, pct);
        }
        // 离火套装: fire / wood-fire spells.
        if (element == SpellElement.FIRE || element == SpellElement.WOOD_FIRE) {
            EquipmentSetService.SetLoadout lihuo = EquipmentSetService.setLoadout(payer, EquipmentSet.LIHUO);
            double pct = ArmorSetBonusScaling.lihuo(lihuo.lowestTier(), lihuo.pieceCount()).fireCostPercent();
            if (pct > 0.0) cost = reduceByPercent(cost, pct);
        }
        return cost;
    }

    private static long reduceByPercent(long cost, double percent) {
        if (cost <= 0L) {
            return 0L;
        }
        // The percent is capped at 75, the cut is floored, and the result is at least 1. For
        // example, cost 10 at 90% uses 75%, so the cut is floor(7.5) = 7, leaving 3.
        long cut = (long) Math.floor(cost * Math.min(75.0, percent) / 100.0);
        return Math.max(1L, cost - cut);
    }

    /**
     * Restores Qi to a player or wandering cultivator, including the wood resonance bonus,
     * and returns the amount actually restored.
     */
    public static long restore(LivingEntity recipient, long baseAmount) {
        long amount = applyWoodRecoveryBonus(recipient, baseAmount);
        if (amount <= 0L) {
            return 0L;
        }
        // Maximum is read before the add so the wood-bonus check below sees the room the recipient
        // had beforehand.
        long maximum = maxQi(recipient);
        if (recipient instanceof ServerPlayer player) {
            // A player without the capability restores nothing.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) {
                return 0L;
            }
            long before = data.getCurrentQi();
            // Restored is measured as the change in current Qi after setCurrentQi, so any limit
            // that setter applies shows up in the returned amount.
            data.setCurrentQi(saturatingAdd(before, amount));
            long restored = Math.max(0L, data.getCurrentQi() - before);
            if (restored > 0L) {
                CapabilityEvents.syncToClient(player);
            }
            showWoodBonusIfItActuallyRestoredExtra(recipient, baseAmount, before, maximum, restored);
            return restored;
        }
        if (recipient instanceof WanderingCultivatorEntity npc) {
            long before = npc.getCurrentQi();
            // The NPC's addQi return value is taken as the amount restored.
            long restored = npc.addQi(amount);
            if (restored > 0L) {
                npc.syncCombatQiNow();
            }
            showWoodBonusIfItActuallyRestoredExtra(recipient, baseAmount, before, maximum, restored);
            return restored;
        }
        // Any other entity type restores nothing.
        return 0L;
    }

    /**
     * Fires the wood resonance effect only when more Qi was restored than the base amount
     * alone would have restored.
     */
    private static void showWoodBonusIfItActuallyRestoredExtra(LivingEntity recipient, long baseAmount,
            long before, long maximum, long restored) {
        // Baseline is what the unbonused base alone could have filled. Example: max 100, before
        // 90, base 20 gives a baseline of 10. If only 10 is restored, no effect shows, even though
        // the bonused amount was 23.
        long room = maximum > before ? maximum - before : 0L;
        long baselineRestored = Math.min(Math.max(0L, baseAmount), room);
        if (restored > baselineRestored) {
            EquipmentSetEffectService.onElementalResonanceApplied(
                    recipient, null, QiElement.WOOD, baselineRestored, restored);
        }
    }

    /**
     * Entities that are neither players nor wandering cultivators, and players without the
     * capability, read as 0 here and in maxQi.
     */
    public static long currentQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(CultivationData::getCurrentQi).orElse(0L);
        }
        return owner instanceof WanderingCultivatorEntity npc ? npc.getCurrentQi() : 0L;
    }

    public static long maxQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(CultivationData::getMaxQi).orElse(0L);
        }
        return owner instanceof WanderingCultivatorEntity npc ? npc.getMaxQi() : 0L;
    }

    /**
     * A non-positive right adds nothing, so only the upward overflow needs clamping.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) {
            return left;
        }
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
