/*
 * Sums an entity's refinement bonuses over all its formal equipment sources. Only stacks with a
 * refinement level above 0, sitting in a source kind that fits them, are counted. Owners rejected
 * by canUseOrdinaryEquipment get zero totals and an empty snapshot. Sums are capped at 1e9, and
 * QI_COST points become a multiplier that lowers qi costs.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.EnumMap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;

public final class RefinementStats {
    private RefinementStats() {
    }

    /**
     * Hand and sword-flight sources take only non-armor stacks, and the four armor sources need
     * armor that fits that exact slot. Accessory and treasure sources are checked by item type
     * instead.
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
            case TREASURE -> stack.m_41720_() instanceof TreasureEquipment || stack.m_41720_() instanceof TieredWeapon;
        };
    }

    /**
     * An elytra fits only the chest, and an ArmorItem fits only the slot it reports. Any other
     * item fits wherever its m_7167_ result for that slot is non-empty.
     */
    public static boolean armorFits(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41720_() instanceof ElytraItem) {
            return slot == EquipmentSlot.CHEST;
        }
        if (stack.m_41720_() instanceof ArmorItem armor) {
            return armor.m_40402_() == slot;
        }
        return !stack.m_41720_().m_7167_(slot).isEmpty();
    }

    public static double total(LivingEntity owner, RefinementBonus bonus) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return 0D;
        }
        double total = 0D;
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            if (RefinementData.level(source.stack()) > 0 && valid(source)) {
                total += RefinementData.value(source.stack(), bonus);
            }
        }
        // The total is capped so that very large refinement values cannot grow without bound.
        return Math.min(1_000_000_000D, total);
    }

    /**
     * Only positive amounts are stored, so a bonus with nothing to contribute is absent from the
     * map instead of present as 0. The cap is applied at every merge.
     */
    public static EnumMap<RefinementBonus, Double> snapshot(LivingEntity owner) {
        EnumMap<RefinementBonus, Double> result = new EnumMap<>(RefinementBonus.class);
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return result;
        }
        for (EquipmentLoadoutView.FormalSource source : EquipmentLoadoutView.allFormalSources(owner)) {
            if (RefinementData.level(source.stack()) == 0 || !valid(source)) {
                continue;
            }
            for (RefinementBonus bonus : RefinementBonus.values()) {
                double amount = RefinementData.value(source.stack(), bonus);
                if (amount > 0D) {
                    result.merge(bonus, amount, (left, right) -> Math.min(1_000_000_000D, left + right));
                }
            }
        }
        return result;
    }

    /**
     * Points are clamped to the range 0 to 95 before being turned into a multiplier. 50 points
     * gives 0.5, any value of 95 or more gives about 0.05, and negative points give 1.0.
     */
    public static double reduction(double points) {
        return 1D - Math.min(95D, Math.max(0D, points))
                / 100D;
    }

    /**
     * The result is rounded up and is never below 1 for a positive base. For example, base 7 with
     * 50 points gives ceil(3.5) = 4, and base 10 with 95 points gives 1.
     */
    public static long qiCost(LivingEntity owner, long base) {
        if (base <= 0L) {
            return 0L;
        }
        return Math.max(1L, (long) Math.ceil(base * reduction(total(owner, RefinementBonus.QI_COST))));
    }
}
