/*
 * Checks that mergeStacks keeps every item, never exceeds a stack's limit and leaves its input
 * stacks unchanged.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class SectDropMergeHandlerTest {
    private static final Item IRON = new Item(new Item.Properties());

    @Test
    void mergingIsLosslessAndNeverOverfillsAStack() {
        ItemStack a = new ItemStack(IRON, 40);
        ItemStack b = new ItemStack(IRON, 40);
        ItemStack c = new ItemStack(IRON, 1);
        List<ItemStack> merged = SectDropMergeHandler.mergeStacks(List.of(a, b, c));
        // At the default limit of 64 per stack, 40 + 40 + 1 = 81 items need two stacks, such as 64
        // and 17.
        assertEquals(2, merged.size());
        int total = 0;
        for (ItemStack stack : merged) {
            assertTrue(stack.m_41613_() <= stack.m_41741_());
            total += stack.m_41613_();
        }
        assertEquals(81, total);
        // The first input still holds 40, so merging builds new stacks and leaves its inputs
        // alone.
        assertEquals(40, a.m_41613_());
    }
}
