/*
 * Parses a refinement attempt from a container's slots. A plan records the slot of the single
 * eligible target, the slot of the first material stack, that material's gains, the success chance
 * and a running count of blood essence items. parse scans the first given number of slots.
 * parseWithAuxiliary runs parse over slots 0 to 5, then adds blood essence found in slots 7 to 9.
 * In both, the chance is capped at 0.95, and both return null when the input is invalid.
 */
package com.teldavo.cultivation.cultivation.refining;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public record RefinementPlan(int targetSlot,
                             int materialSlot,
                             ItemStack target,
                             RefinementMaterials.Material material,
                             double chance,
                             long bloodCount) {
    public static final long QI_COST = 100L;
    public static final String RECIPE_ID = "teldavo_cultivation:equipment_refinement";

    /**
     * Slot 6 is read by neither scan. Any non-empty stack in slots 7 to 9 that is not blood
     * essence rejects the whole plan. For example, a base chance of 0.4 plus three rank-1 human
     * essences (30 points) gives 0.7.
     */
    public static RefinementPlan parseWithAuxiliary(Container input) {
        RefinementPlan base = parse(input, 6);
        if (base == null) {
            return null;
        }
        double points = 0D;
        long count = base.bloodCount();
        for (int slot = 7; slot < Math.min(10, input.m_6643_()); slot++) {
            ItemStack stack = input.m_8020_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            double value = RefinementMaterials.bloodPoints(stack);
            if (value <= 0D) {
                return null;
            }
            points += value * stack.m_41613_();
            // This is a saturating add, so the count stops at Long.MAX_VALUE instead of wrapping
            // negative.
            count = count > Long.MAX_VALUE - stack.m_41613_() ? Long.MAX_VALUE : count + stack.m_41613_();
        }
        return new RefinementPlan(base.targetSlot(), base.materialSlot(), base.target(), base.material(),
                Math.min(0.95D, base.chance() + points / 100D), count);
    }

    /**
     * Returns empty if two eligible stacks are present or if the eligible stack has a count other
     * than 1. A non-empty result is therefore the only eligible item, and it is the same instance
     * the container holds.
     */
    public static ItemStack findTarget(Container input, int slots) {
        ItemStack target = ItemStack.f_41583_;
        for (int i = 0; i < slots; i++) {
            ItemStack stack = input.m_8020_(i);
            if (!RefinementData.eligible(stack)) {
                continue;
            }
            if (!target.m_41619_() || stack.m_41613_() != 1) {
                return ItemStack.f_41583_;
            }
            target = stack;
        }
        return target;
    }

    public static RefinementPlan parse(Container input, int slots) {
        ItemStack target = findTarget(input, slots);
        // A target whose refinement level is already Integer.MAX_VALUE cannot be refined further.
        if (target.m_41619_() || RefinementData.level(target) == Integer.MAX_VALUE) {
            return null;
        }
        int targetSlot = -1;
        int materialSlot = -1;
        ItemStack materialStack = ItemStack.f_41583_;
        RefinementMaterials.Material material = null;
        // Blood points and count start from what RefinementBlood reports for the target itself.
        // Grid blood is then added on top.
        double bloodPoints = RefinementBlood.points(target);
        long bloodCount = RefinementBlood.count(target);
        for (int i = 0; i < slots; i++) {
            ItemStack stack = input.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }
            // The identity comparison works because findTarget returned the container's own
            // instance. An equal but separate copy would fall through to the material checks.
            if (stack == target) {
                targetSlot = i;
                continue;
            }
            double points = RefinementMaterials.bloodPoints(stack);
            if (points > 0) {
                bloodPoints += points * stack.m_41613_();
                bloodCount = bloodCount > Long.MAX_VALUE - stack.m_41613_() ? Long.MAX_VALUE : bloodCount + stack.m_41613_();
                continue;
            }
            RefinementMaterials.Material parsed = RefinementMaterials.get(stack);
            // Any stack that is neither blood nor a material fitting the target invalidates the
            // plan.
            if (parsed == null || !parsed.supports(target)) {
                return null;
            }
            // All material stacks must pass ItemStack.m_150942_ against the first one, and only
            // the first stack's slot and Material are kept.
            if (!materialStack.m_41619_() && !ItemStack.m_150942_(materialStack, stack)) {
                return null;
            }
            if (materialStack.m_41619_()) {
                materialStack = stack;
                material = parsed;
                materialSlot = i;
            }
        }
        if (material == null || targetSlot < 0) {
            return null;
        }
        // For example, a base chance of 0.5 with 20 blood points gives 0.7, while 60 points would
        // give 1.1, which is clamped to 0.95.
        double chance = Math.min(0.95D, RefinementData.baseChance(RefinementData.level(target)) + bloodPoints / 100D);
        return new RefinementPlan(targetSlot, materialSlot, target, material, chance, bloodCount);
    }
}
