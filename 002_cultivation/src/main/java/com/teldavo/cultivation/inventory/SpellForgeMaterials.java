/*
 * Maps spell forge material indices 0 and 1 to the items required, and finds the index a stack
 * belongs to.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Material table for the spell forge. */
public final class SpellForgeMaterials {
    public static final int MATERIAL_COUNT = 2;
    public static final int REQUIRED_PER_MATERIAL = 1;

    private SpellForgeMaterials() {
    }

    public static Item item(int materialIndex) {
        return switch (materialIndex) {
            case 0 -> Items.f_42517_;
            case 1 -> ModItems.HIGH_SPIRIT_STONE.get();
            // Any index outside 0 and 1 throws.
            default -> throw new IllegalArgumentException("Invalid spell forge material index");
        };
    }

    public static boolean accepts(int materialIndex, ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_150930_(item(materialIndex));
    }

    /**
     * Returns -1 for a null or empty stack or an unmatched item; otherwise the first index whose
     * item matches.
     */
    public static int materialIndex(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return -1;
        for (int index = 0; index < MATERIAL_COUNT; index++) {
            if (stack.m_150930_(item(index))) return index;
        }
        return -1;
    }
}
