/*
 * Fills a 3x3 crafting container with the spell table's pattern, asks the level's recipe manager
 * for the first crafting-type match, assembles it and expects a spell table item.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.Test;

/** The spell table is crafted on the crafting table from its 3x3 shape. */
class SpellTableRecipeTest {
    @Test
    void theShapedGridMakesOneSpellTable() {
        Launcher host = TestHost.get();
        // Tied to the player's menu; 3 by 3 gives the nine cells the pattern below fills.
        TransientCraftingContainer grid = new TransientCraftingContainer(host.player.f_36095_, 3, 3);
        // Row-major cells 0 to 8: the top row, the middle row with the brush in the centre, and
        // the bottom row whose centre (index 7) is empty.
        ItemStack[] cells = {
                new ItemStack(Items.f_41919_), new ItemStack(Items.f_42517_), new ItemStack(Items.f_41919_),
                new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()), new ItemStack(ModItems.WRITING_BRUSH.get()),
                new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()),
                new ItemStack(Items.f_42796_), ItemStack.f_41583_, new ItemStack(Items.f_42796_)};
        for (int i = 0; i < cells.length; i++) grid.m_6836_(i, cells[i]);
        // orElseThrow fails the test when no recipe matches; the result is assembled with the
        // level's registry access.
        ItemStack made = host.level.m_7465_().m_44015_(RecipeType.f_44107_, grid, host.level).orElseThrow()
                .m_5874_(grid, host.level.m_9598_());
        assertSame(ModItems.SPELL_TABLE.get(), made.m_41720_());
    }
}
