// Stand-in for Minecraft's StackedContents: counts the items offered for recipe matching.
package net.minecraft.world.entity.player;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StackedContents {
    private final Map<Item, Integer> contents = new LinkedHashMap<>();

    /** accountStack: adds the stack's count under its item (empty stacks add nothing) */
    public void m_36491_(ItemStack stack) {
        if (!stack.m_41619_()) {
            contents.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
    }

    /** Host use: how many of the item were accounted. */
    public int count(Item item) {
        return contents.getOrDefault(item, 0);
    }
}
