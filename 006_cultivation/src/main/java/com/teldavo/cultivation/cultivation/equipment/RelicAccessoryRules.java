/*
 * Turns a list of worn accessories into a map of relic stat bonuses and derives damage, spell,
 * cost and qi multipliers from it. snapshot keeps the strongest copy of each relic and each legacy
 * set piece, and adds their base bonuses scaled by grade times refinement. It then adds relic-set
 * bonuses for two or more pieces of a set, scaled by that set's lowest grade, and clamps each stat
 * to between zero and its cap. Entity helpers read formal accessories from EquipmentLoadoutView,
 * data helpers read the eight active slots plus the natal treasure, and soul-state owners get no
 * bonuses.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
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

/** Relic accessory stat snapshot: every accessory scales with its tier grade and its own refinement. */
public final class RelicAccessoryRules {

    private RelicAccessoryRules() { }

    public static double grade(ItemTier tier) {
        // The switch has no default, so it covers every tier; grade multiplies every bonus, and
        // 2.2 turns a base of 0.02 into 0.044 at refinement 1.
        return switch (tier) {
            case LOW -> 1.0;
            case MID -> 1.5;
            case HIGH -> 2.2;
            case SUPREME -> 3.2;
            case IMMORTAL -> 4.5;
        };
    }

    /** Base bonuses of the legacy set accessory pieces, scaled by the piece's power. */
    public static Map<RelicStat, Double> legacy(EquipmentSetPiece piece) {
        return switch (piece) {
            case IMPERMANENCE_RING -> Map.of(RelicStat.MAGIC_GUARD, .01);
            case TWIN_JADE -> Map.of(RelicStat.MAX_HEALTH, .015);
            case SOUL_SEIZING_BELL -> Map.of(RelicStat.SPELL_DAMAGE, .01);
            case HEARTLINK_PENDANT -> Map.of(RelicStat.MAX_QI, .02);
            // Other pieces map to no bonus, so they add nothing to the snapshot.
            default -> Map.of();
        };
    }

    public static Map<RelicStat, Double> snapshot(List<ItemStack> worn) {
        if (worn.isEmpty()) return Map.of();
        EnumMap<RelicAccessory, ItemStack> relics = new EnumMap<>(RelicAccessory.class);
        EnumMap<EquipmentSetPiece, ItemStack> legacy = new EnumMap<>(EquipmentSetPiece.class);
        // Each element's item is read directly, so no element may be null; items that are neither
        // relic nor set accessories are ignored.
        for (ItemStack stack : worn) {
            if (stack.m_41720_() instanceof RelicAccessoryItem relic)
                // Only the strongest copy of each relic counts.
                relics.merge(relic.relic, stack, (a, b) -> power(a) >= power(b) ? a : b);
            else if (stack.m_41720_() instanceof SetAccessoryItem old)
                legacy.merge(old.setPiece(), stack,
                        (a, b) -> power(a) >= power(b) ? a : b);
        }
        if (relics.isEmpty() && legacy.isEmpty()) return Map.of();
        EnumMap<RelicStat, Double> result = new EnumMap<>(RelicStat.class);
        relics.forEach((relic, stack) ->
                add(result, relic.bonuses, power(stack)));
        legacy.forEach((piece, stack) -> add(result, legacy(piece), power(stack)));
        // Pieces are counted from the deduplicated relic map, so two copies of one relic count
        // once and legacy pieces never count.
        for (RelicSet set : RelicSet.values()) {
            int pieces = 0;
            double commonGrade = Double.MAX_VALUE;
            for (Map.Entry<RelicAccessory, ItemStack> equipped : relics.entrySet()) {
                if (equipped.getKey().set == set) {
                    pieces++;
                    commonGrade = Math.min(commonGrade,
                            grade(((AccessoryEquipment) equipped.getValue().m_41720_())
                                    .equipmentTier()));
                }
            }
            // A set bonus is scaled by the lowest grade only, not by refinement, and a lone piece
            // gets no set bonus.
            if (pieces >= 2) add(result, set.bonusesForPieces(pieces), commonGrade);
        }
        // Clamping runs after all sums, so a negative total becomes 0 and a total above a stat's
        // cap is cut to that cap.
        result.replaceAll((s, v) -> Math.min(s.cap, Math.max(0, v)));
        return result;
    }

    private static double power(ItemStack stack) {
        // The cast requires every stack passed here to hold an AccessoryEquipment item.
        return grade(((AccessoryEquipment) stack.m_41720_()).equipmentTier())
                * RefinementData.power(stack);
    }

    private static void add(Map<RelicStat, Double> result,
                            Map<RelicStat, Double> source, double scale) {
        // Values merge into existing entries; a stat not yet present starts at v times scale.
        source.forEach((s, v) -> result.merge(s, v * scale, Double::sum));
    }

    public static Map<RelicStat, Double> snapshot(CultivationData data) {
        // The natal treasure is counted as a ninth accessory after the eight active slots.
        if (data == null || data.isSoulState()) return Map.of();
        List<ItemStack> worn = new ArrayList<>(9);
        for (int slot = 0; slot < 8; slot++)
            worn.add(data.getActiveAccessorySlot(slot));
        worn.add(data.getNatalTreasure());
        return snapshot(worn);
    }

    public static double value(CultivationData data, RelicStat stat) {
        return snapshot(data).getOrDefault(stat, 0.0);
    }

    public static double value(LivingEntity entity, RelicStat stat) {
        if (entity == null || SoulStateHandler.isSoulRealmEntity(entity)) return 0;
        return snapshot(EquipmentLoadoutView.formalAccessories(entity)).getOrDefault(stat, 0.0);
    }

    public static double maxQiMultiplier(CultivationData data) {
        return 1 + maxQiValue(data) * CultivationData.scaleOf(data,
                CultivationBonusCategory.MAX_QI);
    }

    public static double maxQiMultiplier(LivingEntity entity) {
        return 1 + maxQiValue(entity) * InnateOriginRules.scale(entity,
                CultivationBonusCategory.MAX_QI);
    }

    public static double maxQiValue(CultivationData data) {
        if (data == null || data.isSoulState()) return 0;
        // Holders of immortal force keep every accessory's qi. For everyone else, stacks for which
        // ImmortalForce.requires is true are dropped first, which affects only MAX_QI.
        if (ImmortalForce.holds(data)) return value(data, RelicStat.MAX_QI);
        List<ItemStack> worn = new ArrayList<>(9);
        for (int slot = 0; slot < 8; slot++)
            worn.add(data.getActiveAccessorySlot(slot));
        worn.add(data.getNatalTreasure());
        return snapshot(withoutImmortalGrade(worn)).getOrDefault(RelicStat.MAX_QI, 0.0);
    }

    public static double maxQiValue(LivingEntity entity) {
        if (entity == null || SoulStateHandler.isSoulRealmEntity(entity)) return 0;
        List<ItemStack> worn = EquipmentLoadoutView.formalAccessories(entity);
        // The filter also drops null stacks, so the snapshot never sees them.
        if (!ImmortalForce.holds(entity)) worn = withoutImmortalGrade(worn);
        return snapshot(worn).getOrDefault(RelicStat.MAX_QI, 0.0);
    }

    private static List<ItemStack> withoutImmortalGrade(List<ItemStack> items) {
        ArrayList<ItemStack> out = new ArrayList<>(items.size());
        for (ItemStack stack : items)
            if (stack != null && !ImmortalForce.requires(stack)) out.add(stack);
        return out;
    }

    public static double cultivationMultiplier(LivingEntity entity) {
        return 1 + value(entity, RelicStat.CULTIVATION);
    }

    public static double meleeMultiplier(LivingEntity entity) {
        return 1 + value(entity, RelicStat.MELEE)
                * InnateOriginRules.scale(entity,
                CultivationBonusCategory.MELEE_DAMAGE);
    }

    public static double spellMultiplier(LivingEntity entity, Spell spell) {
        if (spell == null) return 1;
        // The snapshot is built before the soul-realm check, yet soul-realm entities still get 1.
        Map<RelicStat, Double> s = snapshot(EquipmentLoadoutView.formalAccessories(entity));
        if (SoulStateHandler.isSoulRealmEntity(entity)) return 1;
        double element = 0;
        // A WOOD_FIRE spell takes the larger of the two element bonuses rather than their sum.
        if (spell.element() == SpellElement.WOOD_FIRE)
            element = Math.max(s.getOrDefault(RelicStat.WOOD, 0.0),
                    s.getOrDefault(RelicStat.FIRE, 0.0));
        else try {
            // Other elements look up the RelicStat of the same name; an element without one makes
            // valueOf throw, and it contributes 0.
            element = s.getOrDefault(RelicStat.valueOf(spell.element().name()), 0.0);
        } catch (IllegalArgumentException ignored) { }
        // Example: SPELL_DAMAGE 0.25 plus FIRE 0.40 hits the 0.60 cap, giving 1.6.
        return 1 + Math.min(0.60, s.getOrDefault(RelicStat.SPELL_DAMAGE, 0.0) + element);
    }

    public static double spellCostMultiplier(LivingEntity entity, Spell spell) {
        // ESCAPE_COST counts only for escape techniques and adds to the general QI_COST reduction.
        double reduction = value(entity, RelicStat.QI_COST)
                + (spell != null && spell.isEscapeTechnique()
                ? value(entity, RelicStat.ESCAPE_COST) : 0);
        // The 0.50 cap applies before the innate origin scale; 0.30 plus 0.30 caps at 0.50, which
        // halves the cost at scale 1.
        return 1 - Math.min(0.50, reduction)
                * InnateOriginRules.scale(entity,
                CultivationBonusCategory.SPELL_QI_COST);
    }

    public static float incomingDamage(LivingEntity entity, DamageSource source, float amount) {
        // Non-positive amounts, a null source and sources with the first tag pass through
        // untouched.
        if (amount <= 0 || source == null
                || source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        Map<RelicStat, Double> s = snapshot(EquipmentLoadoutView.formalAccessories(entity));
        if (SoulStateHandler.isSoulRealmEntity(entity)) return amount;
        double reduction = 0;
        // Guards sum across every category the source matches, so a spell that also carries the
        // FIRE_GUARD tag takes both MAGIC_GUARD and FIRE_GUARD.
        if (SpellDamageSourceHelper.isModSpell(source)
                || source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_))
            reduction += s.getOrDefault(RelicStat.MAGIC_GUARD, 0.0);
        if (source.m_269533_(DamageTypeTags.f_268524_))
            reduction += s.getOrDefault(RelicStat.PROJECTILE_GUARD, 0.0);
        if (source.m_269533_(DamageTypeTags.f_268745_)) reduction += s.getOrDefault(RelicStat.FIRE_GUARD, 0.0);
        if (source.m_276093_(DamageTypes.f_268450_)
                || SpellDamageSourceHelper.isLightningSpell(source)
                || TribulationHandler.isTribulationDamage(source))
            reduction += s.getOrDefault(RelicStat.LIGHTNING_GUARD, 0.0);
        if (source.m_269533_(DamageTypeTags.f_268549_)) reduction += s.getOrDefault(RelicStat.FALL_GUARD, 0.0);
        // The summed reduction is capped at 0.50, then scaled by the fall category for fall-tagged
        // sources and by the general category otherwise; 0.35 plus 0.25 caps to 0.5, so 20 damage
        // at scale 1 becomes 10.
        return (float) (amount * (1 - Math.min(0.50, reduction)
                * InnateOriginRules.scale(entity,
                source.m_269533_(DamageTypeTags.f_268549_)
                        ? CultivationBonusCategory.FALL_DAMAGE_REDUCTION
                        : CultivationBonusCategory.DAMAGE_REDUCTION)));
    }
}
