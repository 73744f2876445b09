/*
 * Adjusts Qi gains and costs for equipment effects and writes restored Qi into whichever store the
 * recipient has. Wood resonance adds 15% to restores. RefinementStats and water resonance trim
 * base costs, and applySetSpellCostReductions chains per-set spell discounts that compound.
 * restoreAmount picks the store in a fixed order (Jiangshi data, maid state, server player
 * capability, wandering cultivator), and currentQi and maxQi repeat that order. It reports a wood
 * bonus only when more was restored than the base amount could have filled. Additions saturate at
 * Long.MAX_VALUE.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.RefinementStats;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.tianku.YinluoSetEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class EquipmentQiRestorationHelper {

    private EquipmentQiRestorationHelper() {}

    /**
     * Non-positive input gives 0; the bonus needs both ordinary-equipment use and wood resonance,
     * otherwise the amount passes through unchanged.
     */
    public static long applyWoodRecoveryBonus(LivingEntity recipient, long baseAmount) {
        if (baseAmount <= 0L) return 0L;
        if (EquipmentOwnerRules.canUseOrdinaryEquipment(recipient)
                && EquipmentSetService.hasElementalResonance(recipient, QiElement.WOOD)) {
            return scaleWoodRecovery(baseAmount);
        }
        return baseAmount;
    }

    /**
     * Adds floor(15%) as 3/20 of the amount; e.g. 47: quotient 2, remainder 7, bonus 2*3 + 21/20 =
     * 7, result 54.
     */
    public static long scaleWoodRecovery(long baseAmount) {
        if (baseAmount <= 0L) return 0L;
        // Split the multiplication to avoid overflow on very large amounts.
        long quotient = baseAmount / 20L;
        long remainder = baseAmount % 20L;
        long exactFloorBonus = quotient * 3L + remainder * 3L / 20L;
        return saturatingAdd(baseAmount, exactFloorBonus);
    }

    /**
     * The refinement stats adjust the cost first, so the water cut applies to the already refined
     * value.
     */
    public static long applyWaterCostReduction(LivingEntity payer, long baseCost) {
        if (baseCost <= 0L) return 0L;
        baseCost = RefinementStats.qiCost(payer, baseCost);
        if (EquipmentOwnerRules.canUseOrdinaryEquipment(payer)
                && EquipmentSetService.hasElementalResonance(payer, QiElement.WATER)) {
            return scaleWaterCost(baseCost);
        }
        return baseCost;
    }

    /**
     * Removes floor(10%) but never returns below 1; e.g. 25 gives 25 - 2 = 23, and 5 gives 5 - 0 =
     * 5.
     */
    public static long scaleWaterCost(long baseCost) {
        if (baseCost <= 0L) return 0L;
        return Math.max(1L, baseCost - baseCost / 10L);
    }

    /** Single-piece, Yinluo, Taixuan, Maoshan, Lihuo, Tianji and Linghu discounts are applied one after another. */
    public static long applySetSpellCostReductions(LivingEntity payer, Spell spell, long baseCost) {
        // Unlike the other helpers, a zero or negative cost is returned as is rather than turned
        // into 0.
        if (baseCost <= 0L || spell == null || !EquipmentOwnerRules.canUseOrdinaryEquipment(payer)) {
            return baseCost;
        }
        long cost = baseCost;
        cost = ArmorSinglePieceEffects.cost(payer, spell, cost);
        cost = YinluoSetEffects.cost(payer, spell, cost);
        EquipmentSetService.SetLoadout taixuan = EquipmentSetService.setLoadout(payer, EquipmentSet.TAIXUAN);
        // Taixuan applies to every spell, while the later cuts depend on element, escape flag or
        // beast-art status. Each cut works on the already reduced cost, so percentages compound
        // rather than add.
        double taixuanPct = ArmorSetBonusScaling.taixuan(taixuan).spellCostPercent();
        if (taixuanPct > 0.0) cost = reduceByPercent(cost, taixuanPct);

        SpellElement element = spell.element();
        if (element == SpellElement.LIGHTNING) {
            EquipmentSetService.SetLoadout maoshan = EquipmentSetService.setLoadout(payer, EquipmentSet.MAOSHAN);
            double pct = ArmorSetBonusScaling.maoshan(maoshan).lightningCostPercent();
            if (pct > 0.0) cost = reduceByPercent(cost, pct);
        }
        // WOOD_FIRE spells also get the Lihuo fire discount.
        if (element == SpellElement.FIRE || element == SpellElement.WOOD_FIRE) {
            EquipmentSetService.SetLoadout lihuo = EquipmentSetService.setLoadout(payer, EquipmentSet.LIHUO);
            double pct = ArmorSetBonusScaling.lihuo(lihuo).fireCostPercent();
            if (pct > 0.0) cost = reduceByPercent(cost, pct);
        }
        if (spell.isEscapeTechnique()) {
            EquipmentSetService.SetLoadout tianji = EquipmentSetService.setLoadout(payer, EquipmentSet.TIANJI);
            double pct = ArmorSetBonusScaling.tianji(tianji).escapeCostPercent();
            if (pct > 0.0) cost = reduceByPercent(cost, pct);
        }
        if (AdvancedArmorSetEffectService.isBeastArt(spell)) {
            EquipmentSetService.SetLoadout linghu = EquipmentSetService.setLoadout(payer, EquipmentSet.LINGHU);
            double pct = ArmorSetBonusScaling.linghu(linghu).beastArtCostPercent();
            if (pct > 0.0) cost = reduceByPercent(cost, pct);
        }
        return cost;
    }

    /**
     * Caps any single percent at 75, floors the cut and keeps at least 1; e.g. cost 7 at 20%: cut
     * floor(1.4) = 1, result 6; at 90% the cap gives cut floor(5.25) = 5, result 2.
     */
    private static long reduceByPercent(long cost, double percent) {
        if (cost <= 0L) return 0L;
        long cut = (long) Math.floor(cost * Math.min(75.0, percent) / 100.0);
        return Math.max(1L, cost - cut);
    }

    /** Applies the +15% wood-restoration effect and reports the restored amount. */
    public static long restore(LivingEntity recipient, long baseAmount) {
        // The unbonused amount travels along so the bonus display can tell how much came from the
        // wood effect.
        return restoreAmount(recipient, baseAmount, applyWoodRecoveryBonus(recipient, baseAmount));
    }

    /** Restores an exact amount without applying any passive scalar. */
    public static long restoreExact(LivingEntity recipient, long amount) {
        return restoreAmount(recipient, amount, amount);
    }

    /**
     * Only amount is added; baseAmount serves solely for the wood-bonus display check.
     */
    private static long restoreAmount(LivingEntity recipient, long baseAmount, long amount) {
        if (amount <= 0L) return 0L;
        // The result is the change read back after setCurrentQi, and Jiangshi restores never
        // trigger the bonus display.
        if (recipient instanceof JiangshiEntity j) {
            long before = j.data().getCurrentQi();
            j.data().setCurrentQi(saturatingAdd(before, amount));
            return j.data().getCurrentQi() - before;
        }
        // Maid cultivation state is checked before the player branch.
        long maximum = maxQi(recipient);
        MaidCultivationState maidState = MaidCultivationAccess.find(recipient);
        if (maidState != null) {
            long before = maidState.data().getCurrentQi();
            maidState.data().setCurrentQi(saturatingAdd(before, amount));
            long restored = maidState.data().getCurrentQi() - before;
            showWoodBonusIfItActuallyRestoredExtra(recipient, baseAmount, before, maximum, restored);
            return restored;
        }
        if (recipient instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) return 0L;
            long before = data.getCurrentQi();
            data.setCurrentQi(saturatingAdd(before, amount));
            // Clamped at zero, and the client is synced only when Qi actually rose.
            long restored = Math.max(0L, data.getCurrentQi() - before);
            if (restored > 0L) CapabilityEvents.syncToClient(player);
            showWoodBonusIfItActuallyRestoredExtra(recipient, baseAmount, before, maximum, restored);
            return restored;
        }
        if (recipient instanceof WanderingCultivatorEntity npc) {
            long before = npc.getCurrentQi();
            // addQi's return value is taken as the restored amount and also gates the combat Qi
            // sync.
            long restored = npc.addQi(amount);
            if (restored > 0L) npc.syncCombatQiNow();
            showWoodBonusIfItActuallyRestoredExtra(recipient, baseAmount, before, maximum, restored);
            return restored;
        }
        // Entities with no Qi store here receive nothing.
        return 0L;
    }

    /**
     * Reports only the Qi restored beyond what the base amount alone would have filled. The base
     * amount is clipped to the remaining room before comparing.
     */
    private static void showWoodBonusIfItActuallyRestoredExtra(LivingEntity recipient, long baseAmount,
                                                               long before, long maximum, long restored) {
        // e.g. maximum 100, before 90, base 20, restored 10: room 10, baseline 10, no event; with
        // before 50 and restored 23 the baseline is 20 and the event gets 20 and 23.
        long room = maximum > before ? maximum - before : 0L;
        long baselineRestored = Math.min(Math.max(0L, baseAmount), room);
        if (restored > baselineRestored) {
            EquipmentSetEffectService.onElementalResonanceApplied(
                    recipient, null, com.teldavo.cultivation.cultivation.QiElement.WOOD,
                    baselineRestored, restored);
        }
    }

    /**
     * Same lookup order as restoreAmount; a player without data or any other entity reads as 0.
     */
    public static long currentQi(LivingEntity owner) {
        if (owner instanceof JiangshiEntity j) return j.data().getCurrentQi();
        MaidCultivationState maidState = MaidCultivationAccess.find(owner);
        if (maidState != null) return maidState.data().getCurrentQi();
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(d -> d.getCurrentQi()).orElse(0L);
        }
        return owner instanceof WanderingCultivatorEntity npc ? npc.getCurrentQi() : 0L;
    }

    /**
     * Same lookup order as currentQi, with 0 when nothing is found.
     */
    public static long maxQi(LivingEntity owner) {
        if (owner instanceof JiangshiEntity j) return j.data().getMaxQi();
        MaidCultivationState maidState = MaidCultivationAccess.find(owner);
        if (maidState != null) return maidState.data().getMaxQi();
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(d -> d.getMaxQi()).orElse(0L);
        }
        return owner instanceof WanderingCultivatorEntity npc ? npc.getMaxQi() : 0L;
    }

    /**
     * A non-positive right returns left unchanged, so this never subtracts; e.g. Long.MAX_VALUE -
     * 5 plus 10 gives Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) return left;
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
