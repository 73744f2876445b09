/*
 * Turns equipped accessory stacks into a clamped table of stat bonuses, then turns that table into
 * multipliers for max qi, cultivation, melee, spell damage, spell cost and incoming damage. The
 * list form of snapshot keeps the strongest stack per relic kind and per set piece. It adds their
 * bonuses scaled by grade times refinement power, then adds set bonuses scaled by the weakest
 * grade in each set. Finally it clamps every stat to between zero and its cap. Every public
 * multiplier rebuilds the snapshot on each call, and soul-state data or soul-realm entities end up
 * with a neutral result.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.RelicAccessoryItem;
import com.teldavo.cultivation.item.equipment.SetAccessoryItem;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class RelicAccessoryRules {

    private RelicAccessoryRules() {
    }

    /**
     * Grade multiplier per tier, used both inside each stack's power and as the set-bonus scale;
     * e.g. a HIGH piece scales its bonuses by 2.2 before refinement is applied.
     */
    public static double grade(ItemTier tier) {
        return switch (tier) {
            case LOW -> 1.0;
            case MID -> 1.5;
            case HIGH -> 2.2;
            case SUPREME -> 3.2;
            case IMMORTAL -> 4.5;
        };
    }

    /**
     * Fixed per-piece bonuses for set-accessory items, scaled by stack power just like relic
     * bonuses; any piece not listed maps to an empty map and so adds nothing.
     */
    public static Map<RelicStat, Double> legacy(EquipmentSetPiece piece) {
        return switch (piece) {
            case IMPERMANENCE_RING -> Map.of(RelicStat.MAGIC_GUARD, 0.01);
            case TWIN_JADE -> Map.of(RelicStat.MAX_HEALTH, 0.015);
            case SOUL_SEIZING_BELL -> Map.of(RelicStat.SPELL_DAMAGE, 0.01);
            case HEARTLINK_PENDANT -> Map.of(RelicStat.MAX_QI, 0.02);
            default -> Map.of();
        };
    }

    public static Map<RelicStat, Double> snapshot(List<ItemStack> stacks) {
        if (stacks.isEmpty()) return Map.of();
        // One stack per relic kind and per set piece: duplicates merge by keeping the higher
        // power, and on a tie the stack met first stays, so two copies of the same relic never add
        // their bonus twice.
        EnumMap<RelicAccessory, ItemStack> best = new EnumMap<>(RelicAccessory.class);
        EnumMap<EquipmentSetPiece, ItemStack> old = new EnumMap<>(EquipmentSetPiece.class);
        for (ItemStack stack : stacks) {
            // Any stack whose item is neither a relic nor a set accessory is ignored.
            if (stack.m_41720_() instanceof RelicAccessoryItem relic) {
                best.merge(relic.relic, stack, (a, b) -> power(a) >= power(b) ? a : b);
            } else if (stack.m_41720_() instanceof SetAccessoryItem set) {
                old.merge(set.setPiece(), stack, (a, b) -> power(a) >= power(b) ? a : b);
            }
        }
        if (best.isEmpty() && old.isEmpty()) return Map.of();

        EnumMap<RelicStat, Double> out = new EnumMap<>(RelicStat.class);
        // Example: a relic giving SPELL_DAMAGE 0.01 at MID grade with refinement power 2.0 adds
        // 0.01 × 1.5 × 2.0 = 0.03.
        best.forEach((relic, stack) -> add(out, relic.bonuses, power(stack)));
        old.forEach((piece, stack) -> add(out, legacy(piece), power(stack)));

        // Set counts use only relics kept in best, never set-accessory items, and scale by the
        // lowest grade among the counted pieces without refinement; e.g. DEEP_FROST relics at MID
        // and HIGH add ICE 0.0225 × 1.5 = 0.03375.
        for (RelicSet set : RelicSet.values()) {
            int count = 0;
            double lowestGrade = Double.MAX_VALUE;
            for (Map.Entry<RelicAccessory, ItemStack> entry : best.entrySet()) {
                if (entry.getKey().set == set) {
                    count++;
                    lowestGrade = Math.min(lowestGrade,
                            grade(((AccessoryEquipment) entry.getValue().m_41720_()).equipmentTier()));
                }
            }
            if (count >= 2) add(out, set.bonusesForPieces(count), lowestGrade);
        }
        // Clamping happens after every source is summed, so MAGIC_GUARD totalling 0.42 ends at its
        // cap of 0.3 and any negative total ends at 0.
        out.replaceAll((stat, value) -> Math.min(stat.cap, Math.max(0.0, value)));
        return out;
    }

    /**
     * Only reached for stacks already matched as relic or set-accessory items, whose item is cast
     * to AccessoryEquipment to read its tier.
     */
    private static double power(ItemStack stack) {
        return grade(((AccessoryEquipment) stack.m_41720_()).equipmentTier()) * RefinementData.power(stack);
    }

    /**
     * Sums into out, so one stat fed by relics, set pieces and set bonuses accumulates before the
     * clamp.
     */
    private static void add(Map<RelicStat, Double> out, Map<RelicStat, Double> bonus, double scale) {
        bonus.forEach((stat, value) -> out.merge(stat, value * scale, Double::sum));
    }

    /**
     * Nine stacks: the eight accessory slots in index order, then the natal treasure; null or
     * soul-state data yields an empty map.
     */
    public static Map<RelicStat, Double> snapshot(CultivationData data) {
        if (data == null || data.isSoulState()) return Map.of();
        List<ItemStack> stacks = new ArrayList<>(9);
        for (int i = 0; i < 8; i++) stacks.add(data.getAccessorySlot(i));
        stacks.add(data.getNatalTreasure());
        return snapshot(stacks);
    }

    /**
     * Each call rebuilds the whole snapshot; a stat absent from it reads as 0.
     */
    public static double value(CultivationData data, RelicStat stat) {
        return snapshot(data).getOrDefault(stat, 0.0);
    }

    public static double value(LivingEntity actor, RelicStat stat) {
        if (actor == null || SoulStateHandler.isSoulRealmEntity(actor)) return 0.0;
        return snapshot(EquipmentLoadoutView.formalAccessories(actor)).getOrDefault(stat, 0.0);
    }

    /**
     * The relic MAX_QI share is scaled by the data's innate scale; e.g. MAX_QI 0.5 at scale 1.0
     * gives 1.5, and the 0.8 cap bounds it at 1.8 for that scale.
     */
    public static double maxQiMultiplier(CultivationData data) {
        return 1.0 + value(data, RelicStat.MAX_QI)
                * CultivationData.scaleOf(data, CultivationBonusCategory.MAX_QI);
    }

    public static double maxQiMultiplier(LivingEntity actor) {
        return 1.0 + value(actor, RelicStat.MAX_QI)
                * InnateOriginRules.scale(actor, CultivationBonusCategory.MAX_QI);
    }

    /**
     * No innate scaling here, so CULTIVATION at its 0.6 cap yields 1.6.
     */
    public static double cultivationMultiplier(LivingEntity actor) {
        return 1.0 + value(actor, RelicStat.CULTIVATION);
    }

    public static double meleeMultiplier(LivingEntity actor) {
        return 1.0 + value(actor, RelicStat.MELEE)
                * InnateOriginRules.scale(actor, CultivationBonusCategory.MELEE_DAMAGE);
    }

    /**
     * Element bonus plus SPELL_DAMAGE is capped at 0.6 before adding 1; e.g. SPELL_DAMAGE 0.3 plus
     * FIRE 0.4 is 0.7, capped to a 1.6 multiplier. A null spell returns 1.0 before any lookup.
     */
    public static double spellMultiplier(LivingEntity actor, Spell spell) {
        if (spell == null) return 1.0;
        Map<RelicStat, Double> stats = snapshot(EquipmentLoadoutView.formalAccessories(actor));
        if (SoulStateHandler.isSoulRealmEntity(actor)) return 1.0;
        // WOOD_FIRE takes the larger of WOOD and FIRE rather than their sum; every other element
        // maps to a stat by constant name.
        double element = spell.element() == SpellElement.WOOD_FIRE
                ? Math.max(stats.getOrDefault(RelicStat.WOOD, 0.0), stats.getOrDefault(RelicStat.FIRE, 0.0))
                : elementBonus(stats, spell.element().name());
        return 1.0 + Math.min(0.6,
                stats.getOrDefault(RelicStat.SPELL_DAMAGE, 0.0) + element);
    }

    /**
     * Looks up the RelicStat whose constant name equals the element name; an element with no
     * matching stat yields 0 instead of throwing.
     */
    private static double elementBonus(Map<RelicStat, Double> stats, String name) {
        try {
            return stats.getOrDefault(RelicStat.valueOf(name), 0.0);
        } catch (IllegalArgumentException ignored) {
            return 0.0;
        }
    }

    /**
     * The cut is QI_COST, plus ESCAPE_COST for escape techniques, capped at 0.5 and scaled by
     * innate origin; e.g. 0.3 + 0.35 = 0.65 → 0.5, giving a 0.5 multiplier at scale 1.0.
     */
    public static double spellCostMultiplier(LivingEntity actor, Spell spell) {
        double cut = value(actor, RelicStat.QI_COST)
                + (spell != null && spell.isEscapeTechnique() ? value(actor, RelicStat.ESCAPE_COST) : 0.0);
        return 1.0 - Math.min(0.5, cut)
                * InnateOriginRules.scale(actor, CultivationBonusCategory.SPELL_QI_COST);
    }

    public static float incomingDamage(LivingEntity actor, DamageSource source, float amount) {
        // Non-positive amounts, a null source and sources carrying the first checked tag pass
        // through unchanged.
        if (amount <= 0 || source == null || source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        Map<RelicStat, Double> stats = snapshot(EquipmentLoadoutView.formalAccessories(actor));
        if (SoulStateHandler.isSoulRealmEntity(actor)) return amount;
        // Guards from every matching category add up, so a single source can draw on several of
        // them.
        double cut = 0.0;
        if (SpellDamageSourceHelper.isModSpell(source)
                || source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)) {
            cut += stats.getOrDefault(RelicStat.MAGIC_GUARD, 0.0);
        }
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            cut += stats.getOrDefault(RelicStat.PROJECTILE_GUARD, 0.0);
        }
        if (source.m_269533_(DamageTypeTags.f_268745_)) cut += stats.getOrDefault(RelicStat.FIRE_GUARD, 0.0);
        if (source.m_276093_(DamageTypes.f_268450_)
                || SpellDamageSourceHelper.isLightningSpell(source)
                || TribulationHandler.isTribulationDamage(source)) {
            cut += stats.getOrDefault(RelicStat.LIGHTNING_GUARD, 0.0);
        }
        if (source.m_269533_(DamageTypeTags.f_268549_)) cut += stats.getOrDefault(RelicStat.FALL_GUARD, 0.0);
        // The total cut is capped at 0.5 and scaled by the fall-damage reduction scale when the
        // source carries the fall-guard tag, else the general one; e.g. 10 damage with MAGIC_GUARD
        // 0.3 and LIGHTNING_GUARD 0.3 gives 0.6 → 0.5, leaving 5 at scale 1.0.
        return (float) (amount * (1.0 - Math.min(0.5, cut)
                * InnateOriginRules.scale(actor, source.m_269533_(DamageTypeTags.f_268549_)
                ? CultivationBonusCategory.FALL_DAMAGE_REDUCTION
                : CultivationBonusCategory.DAMAGE_REDUCTION)));
    }
}
