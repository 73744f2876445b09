/*
 * Checks RefinementData on item stacks. Refining the sword stack with the material built from a
 * red copper item keeps its existing enchantment at level 5 and adds BURN at level 1. Four item
 * types count as eligible gear, and the last of them also counts as armor.
 */
package com.teldavo.cultivation.cultivation.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.Test;

/** What gear refines, and that refining keeps what it was enchanted with, also when the material adds an infusion. */
class RefinementDataTest {
    @Test
    void aBurnRefineKeepsTheSwordsEnchantment() {
        TestHost.get();
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41663_(Enchantments.f_44977_, 5);
        // refine returns the refined stack, and both enchantment levels below are read from that
        // result, not from the input stack.
        ItemStack refined = RefinementData.refine(sword, RefinementMaterials.get(new ItemStack(ModItems.RED_COPPER.get())));
        assertEquals(5, EnchantmentHelper.m_44843_(Enchantments.f_44977_, refined));
        assertEquals(1, EnchantmentHelper.m_44843_(RefinementEnchantments.BURN.get(), refined));
    }

    @Test
    void vanillaBowsTheShieldAndArmourAreRefinableGear() {
        TestHost.get();
        for (Item item : new Item[] {Items.f_42411_, Items.f_42717_, Items.f_42740_, Items.f_42469_}) {
            assertTrue(RefinementData.eligible(new ItemStack(item)), item.toString());
        }
        // The fourth item from the eligibility list is also required to count as armor.
        assertTrue(RefinementData.armor(new ItemStack(Items.f_42469_)));
    }
}
