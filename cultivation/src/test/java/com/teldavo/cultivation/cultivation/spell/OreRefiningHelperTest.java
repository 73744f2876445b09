/*
 * Runs OreRefiningHelper.refineOne on a two-slot container and asks smeltingResult directly about
 * one item, both against the level's recipes.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Ore Refining smelts one raw ore, or an ore whose furnace result is an ingot, by the server's smelting recipes. */
class OreRefiningHelperTest {
    @Test
    void rawIronAndGoldOreRefineIntoTheirIngots() {
        Launcher host = TestHost.get();
        SimpleContainer container = new SimpleContainer(2);
        container.m_6836_(0, new ItemStack(Items.f_151050_, 2));
        // From a stack of 2 in slot 0, one refine leaves 1 there and puts the result in slot 1;
        // the callback does nothing here.
        assertTrue(OreRefiningHelper.refineOne(host.level, container, left -> { }));
        assertEquals(1, container.m_8020_(0).m_41613_());
        assertEquals(Items.f_42416_, container.m_8020_(1).m_41720_());
        // smeltingResult is asked about an f_41836_ stack on its own, with no container, and must
        // give f_42417_.
        assertEquals(Items.f_42417_, OreRefiningHelper.smeltingResult(host.level, new ItemStack(Items.f_41836_)).m_41720_());
    }
}
