/*
 * Sums refinement bonuses over an owner's equipped sources, counting only refined stacks that sit
 * in a slot suited to them. valid and armorFits decide whether a stack belongs in its source slot.
 * total reads one bonus and snapshot reads every positive bonus, and both merge values through
 * combine. reduction and qiCost turn the summed QI_COST points into a percentage discount on a qi
 * price.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.EnumMap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

/** 汇总已装备物品的精炼加成。 */
public final class RefinementStats {
    private RefinementStats() {
    }

    /**
     * Hand and sword-flight sources accept only non-armor stacks, and armor sources need armor
     * that fits that slot. Treasure sources accept treasure equipment, tiered weapons or natal
     * sword candidates.
     */
    public static boolean valid(EquipmentLoadoutView.FormalSource source) {
        ItemStack stack = source.stack();
        boolean armor = RefinementData.armor(stack);
        return switch (source.kind()) {
            case MAIN_HAND, OFF_HAND, SWORD_FLIGHT -> !armor;
            case HEAD -> armor && armorFits(stack, EquipmentSlot.HEAD);
            case CHEST -> armor && armorFits(stack, EquipmentSlot.CHEST);
            case LEGS -> armor && armorFits(stack, EquipmentSlot.LEGS);
            case FEET -> armor && armorFits(stack, EquipmentSlot.FEET);
            case ACCESSORY -> stack.m_41720_() instanceof AccessoryEquipment;
            case TREASURE -> stack.m_41720_() instanceof TreasureEquipment
                    || stack.m_41720_() instanceof TieredWeapon
                    || TreasureItemPredicate.isNatalSwordCandidate(stack);
        };
    }

    /**
     * Elytra fit the chest slot only. Items that are neither elytra nor ArmorItem fit any slot for
     * which they report default attribute modifiers.
     */
    public static boolean armorFits(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41720_() instanceof ElytraItem) return slot == EquipmentSlot.CHEST;
        if (stack.m_41720_() instanceof ArmorItem armor) return armor.m_40402_() == slot;
        return !stack.m_41720_().m_7167_(slot).isEmpty();
    }

    public static double total(LivingEntity owner, RefinementBonus bonus) {
        // An owner barred from ordinary equipment gets no bonus at all.
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) return 0.0D;
        double total = 0.0D;
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.refinementSources(owner)) {
            if (RefinementData.level(source.stack()) > 0 && valid(source)) {
                total = combine(bonus, total, RefinementData.value(source.stack(), bonus));
            }
        }
        return Math.min(1_000_000_000D, total);
    }

    public static EnumMap<RefinementBonus, Double> snapshot(LivingEntity owner) {
        EnumMap<RefinementBonus, Double> result = new EnumMap<>(RefinementBonus.class);
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) return result;
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.refinementSources(owner)) {
            if (RefinementData.level(source.stack()) == 0 || !valid(source)) continue;
            for (RefinementBonus bonus : RefinementBonus.values()) {
                double amount = RefinementData.value(source.stack(), bonus);
                if (amount > 0.0D) {
                    result.merge(bonus, amount, (current, next) -> combine(bonus, current, next));
                }
            }
        }
        return result;
    }

    /**
     * BURN and FREEZE take the strongest single source rather than stacking: sources of 2 and 1
     * give 2, while ATTACK 2 and 1 give 3.
     */
    private static double combine(RefinementBonus bonus, double current, double next) {
        return bonus == RefinementBonus.BURN || bonus == RefinementBonus.FREEZE
                ? Math.max(current, next)
                : Math.min(1_000_000_000D, current + next);
    }

    /**
     * Points are clamped to 0..95 and read as a percentage, so the multiplier stays between 0.05
     * and 1; 50 points give 0.5.
     */
    public static double reduction(double points) {
        return 1.0D - Math.min(95.0D, Math.max(0.0D, points)) / 100.0D;
    }

    /**
     * A non-positive base costs nothing, and any positive price stays at least 1. With 50 points,
     * a base of 9 costs ceil(4.5) = 5.
     */
    public static long qiCost(LivingEntity owner, long base) {
        if (base <= 0) return 0L;
        return Math.max(1L, (long) Math.ceil(base * reduction(total(owner, RefinementBonus.QI_COST))));
    }
}
